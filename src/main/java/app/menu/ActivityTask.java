/*
 * Routes the results of asynchronous calls back into the screens and sessions they belong to. Each
 * instance unwraps a Result (or, for tag 1, a raw int), updates the fields of the object it was
 * built with, and often starts the next step, such as another poll through a Handler or the
 * screen-capture request. Login, capture-policy and signaling successes stamp the shared
 * UpdateHelper.consentCheckedAt with SystemClock.elapsedRealtime(). Login failures and final
 * signaling failures reset it to 0. The polling handlers keep themselves going by posting the next
 * round until a terminal status, a closed session or a final error stops them. Checked JSON and QR
 * encoding exceptions leave invoke unchecked through rethrow.
 */
package app.menu;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.auth.ui.ApiException;
import app.auth.ui.AuthScreen;
import app.auth.ui.AuthScreenAction;
import app.auth.ui.CloudPolicy;
import app.auth.ui.DeviceCode;
import app.auth.ui.DevicePollResult;
import app.auth.ui.SessionRepository;
import app.call.PeerSession;
import app.call.SignalingSession;
import app.update.verify.UpdateHelper;
import app.ui.UpdateChecker;
import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgression;
import secure.store.SecureKeyStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import app.result.Result;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * A Function1 whose behaviour is chosen by tag. Tag 0 handles a MainActivity login result, 1 passes
 * an int to a thread waiting on a latch, 2 is the policy check before screen capture, 3 a
 * signaling poll, and 4 and 5 the AuthActivity polls. Any other tag builds the QR login page.
 * target and payload are cast per tag, so a mismatched pair fails with ClassCastException on the
 * first invoke.
 */
public final class ActivityTask implements Function1 {

    /**
     * Selects the branch taken in invoke; it is fixed at construction.
     */
    public final int tag;
    /**
     * Receiver whose state the selected branch updates; its runtime type must match the tag.
     */
    public final Object target;
    /**
     * Per-tag extra argument: a nullable follow-up Function0, a latch, the remote activity, the
     * submitted signal array, a holder for the poll action, the QR ticket, or the status TextView.
     */
    public final Object payload;

    public ActivityTask(Object target, Object payload, int tag) {
        super();
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Handles one signaling poll. It clears the in-flight flag first so a new poll may start, then
     * does nothing more if the session is closed. Otherwise it applies the response (state,
     * generation, ICE servers, signals) or requeues the submitted signals on failure. Unless the
     * failure is final, it schedules the next round.
     */
    private final Object handleSignalPoll(Object obj) throws JSONException {
        SignalingSession session = (SignalingSession) target;
        JSONArray submitted = (JSONArray) payload;
        Object value = ((Result) obj).value;
        session.polling = false;
        if (!session.closed) {
            Throwable exceptionOf = Result.exceptionOrNull(value);
            if (exceptionOf == null) {
                JSONObject data = (JSONObject) value;
                // Both timestamps are refreshed on every successful poll, so the 30-second failure
                // window checked below counts from the last success.
                UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                session.createdAt = SystemClock.elapsedRealtime();
                // A closed or expired state reports an error but still falls through to the repost
                // at the end of the method.
                if (CollectionsKt.listOf(new String[]{"closed", "expired"}).contains(data.optString("state"))) {
                    session.onError.invoke("连接已结束，请重新创建会话");
                } else {
                    // A differing generation discards queued outgoing signals before the new value
                    // is stored; e.g. stored 3 and received 4 clears the queue and stores 4.
                    if (data.optLong("generation") != session.generation) {
                        session.outgoing.clear();
                        session.generation = data.optLong("generation");
                    }
                    ((Function1) session.onJoined).invoke(data);
                    JSONArray servers = data.optJSONArray("ice_servers");
                    if (servers != null) {
                        PeerSession peer = session.channel;
                        if (peer != null) {
                            PeerConnection conn = peer.peerConnection;
                            PeerConnection.RTCConfiguration cfg = peer.config;
                            // Refresh the ICE servers at most every four minutes, and only when a TURN server is offered.
                            if (!peer.closed.get() && SystemClock.elapsedRealtime() - peer.startTimeMs >= 240000L) {
                                // Copies each server object out of the JSON array so the list can
                                // be walked twice: once to find a TURN URL and once to rebuild.
                                IntProgression indices = UpdateHelper.until(0, servers.length());
                                ArrayList<JSONObject> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                                Iterator it = indices.iterator();
                                while (it.hasNext()) {
                                    int i = ((IntIterator) it).nextInt();
                                    list.add(servers.getJSONObject(i));
                                }
                                if (!list.isEmpty()) {
                                    // Searches each server's urls for one starting with "turn". A
                                    // server without one moves on to the next. The first match
                                    // triggers the rebuild and then stops the search. If no server
                                    // has a match, the configuration is left unchanged.
                                    serverLoop:
                                    for (JSONObject o : list) {
                                        JSONArray urls = o.getJSONArray("urls");
                                        IntProgression inner = UpdateHelper.until(0, urls.length());
                                        if (inner instanceof Collection && ((Collection<?>) inner).isEmpty()) {
                                            continue;
                                        }
                                        Iterator it2 = inner.iterator();
                                        String url;
                                        do {
                                            if (!it2.hasNext()) {
                                                continue serverLoop;
                                            }
                                            int i = ((IntIterator) it2).nextInt();
                                            url = urls.getString(i);
                                        } while (!url.startsWith("turn"));
                                        // The rebuilt list holds every offered server, not only
                                        // the TURN one, each with its username and credential;
                                        // optString yields an empty string when either is missing.
                                        ArrayList<PeerConnection.IceServer> serverList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                                        for (JSONObject srv : list) {
                                            JSONArray extractedUrls = srv.getJSONArray("urls");
                                            IntProgression inRange = UpdateHelper.until(0, extractedUrls.length());
                                            ArrayList<String> stringList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(inRange, 10));
                                            Iterator it3 = inRange.iterator();
                                            while (it3.hasNext()) {
                                                int i = ((IntIterator) it3).nextInt();
                                                String urlStr = extractedUrls.getString(i);
                                                stringList.add(urlStr);
                                            }
                                            String user = srv.optString("username");
                                            String cred = srv.optString("credential");
                                            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(stringList);
                                            PeerConnection.IceServer ice = builder.setUsername(user).setPassword(cred).createIceServer();
                                            serverList.add(ice);
                                        }
                                        cfg.iceServers = serverList;
                                        // startTimeMs is reset only when setConfiguration accepts
                                        // the new config, so a rejected update is attempted again
                                        // on the next poll.
                                        if (conn.setConfiguration(cfg)) {
                                            peer.startTimeMs = SystemClock.elapsedRealtime();
                                            // Only the caller restarts ICE and sends a fresh
                                            // offer; the other side receives that offer as a
                                            // signal.
                                            if (peer.isCaller) {
                                                conn.restartIce();
                                                peer.createOffer();
                                            }
                                        }
                                        // Stops after the first server with a TURN URL, since the
                                        // rebuild above already used the whole list.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A response without signals is treated as an empty batch, so the loop below
                    // runs zero times.
                    JSONArray signals = data.optJSONArray("signals");
                    if (signals == null) {
                        signals = new JSONArray();
                    }
                    int signalCount = signals.length();
                    for (int idx = 0; idx < signalCount; idx++) {
                        JSONObject sig = signals.getJSONObject(idx);
                        // The channel is read again for each signal. Without one, the signal is
                        // skipped, but its id still advances the cursor below.
                        PeerSession ps = session.channel;
                        if (ps != null) {
                            String msgType = sig.getString("type");
                            JSONObject payloadObj = sig.getJSONObject("data");
                            if (!ps.closed.get()) {
                                // Types are matched by hashCode and confirmed with equals. Unknown
                                // types are ignored but still advance the cursor.
                                switch (msgType.hashCode()) {
                                    case 104075:
                                        if (msgType.equals("ice")) {
                                            IceCandidate candidate = new IceCandidate(
                                                payloadObj.optString("mid"),
                                                payloadObj.optInt("line"),
                                                payloadObj.getString("candidate")
                                            );
                                            // Candidates that arrive before the connection is ready are queued.
                                            synchronized (ps.pendingItems) {
                                                if (ps.connected) {
                                                    ps.peerConnection.addIceCandidate(candidate);
                                                } else if (ps.pendingItems.size() < 256) {
                                                    ps.pendingItems.add(candidate);
                                                }
                                            }
                                        }
                                        break;
                                    case 105650780:
                                        if (msgType.equals("offer")) {
                                            // Inside this case msgType is "offer", so the type is
                                            // always OFFER; the answer case below mirrors it with
                                            // ANSWER.
                                            SessionDescription.Type sdpType = msgType.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
                                            SessionDescription sdp = new SessionDescription(sdpType, payloadObj.getString("sdp"));
                                            // A SecureKeyStore built from ps, msgType and tag 3 is
                                            // the SdpObserver that receives the outcome of setting
                                            // the remote description.
                                            ps.peerConnection.setRemoteDescription(new SecureKeyStore(ps, msgType, 3), sdp);
                                        }
                                        break;
                                    case -1412808770:
                                        if (msgType.equals("answer")) {
                                            SessionDescription.Type sdpType = msgType.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
                                            SessionDescription sdp = new SessionDescription(sdpType, payloadObj.getString("sdp"));
                                            ps.peerConnection.setRemoteDescription(new SecureKeyStore(ps, msgType, 3), sdp);
                                        }
                                        break;
                                }
                            }
                        }
                        long sigId = sig.getLong("id");
                        // The cursor only moves forward. Taking the max keeps a repeated or
                        // out-of-order id, e.g. 12 arriving after 15, from moving it back.
                        session.cursor = Math.max(session.cursor, sigId);
                    }
                }
            } else {
                // Put the unsent signals back so the next poll retries them.
                int i = submitted.length();
                for (int j = 0; j < i; j++) {
                    session.outgoing.add(submitted.getJSONObject(j));
                }
                // A failure is final when the API marks it not retryable, or when more than 30 s
                // have passed since the last success. E.g. a retryable error 20 s after success
                // just reposts the poll, while one at 31 s reports the error and returns without
                // reposting.
                if (exceptionOf instanceof ApiException && !((ApiException) exceptionOf).retryable
                        || SystemClock.elapsedRealtime() - session.createdAt > 30000L) {
                    UpdateHelper.consentCheckedAt = 0L;
                    Function1 cb = session.onError;
                    String msg = exceptionOf.getMessage();
                    // Falls back to a fixed message when the exception has none.
                    cb.invoke(msg == null ? "连接验证失败" : msg);
                    return Unit.INSTANCE;
                }
            }
            // Schedules the next round 700 ms later on the session's handler, as BackgroundTask
            // tag 2 on the session.
            session.handler.postDelayed(new BackgroundTask(2, session), 700L);
        }
        return Unit.INSTANCE;
    }

    /**
     * Handles one poll of the one-tap login request. Terminal statuses clear linkTicket and either
     * return to the account page with a message or, when authenticated, finish the activity. Any
     * other status reposts the Function0 stored in holder at the server's interval. A failed
     * result clears the ticket and shows the account page with a fallback message.
     */
    private final Object handleAuthPoll(Object obj) {
        AuthActivity act = (AuthActivity) target;
        Ref.ObjectRef holder = (Ref.ObjectRef) payload;
        Object value = ((Result) obj).value;
        if (!(value instanceof Failure)) {
            DevicePollResult status = (DevicePollResult) value;
            switch (status.status) {
                case "expired":
                case "failed":
                case "consumed":
                case "cancelled":
                    act.linkTicket = null;
                    act.showAccountPage("一键登录请求已失效，请选择其他登录方式。");
                    break;
                case "authenticated":
                    act.linkTicket = null;
                    act.finish();
                    break;
                default: {
                    Handler handler = act.handler;
                    Object pollAction = holder.element;
                    // holder.element must be set before the first result arrives, or this throws.
                    if (pollAction == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("poll");
                        throw null;
                    }
                    BackgroundTask pollTask = new BackgroundTask(4, (Function0) pollAction);
                    Object token = AuthActivity.verifyToken;
                    long scheduledTime = SystemClock.uptimeMillis();
                    int interval = status.pollIntervalSeconds;
                    // The interval is clamped to at least one second, so 0 or a negative value
                    // gives 1000 ms and 5 gives 5000 ms. It is added to uptimeMillis because
                    // postAtTime uses the uptime clock.
                    handler.postAtTime(pollTask, token, (interval < 1 ? 1 : interval) * 1000L + scheduledTime);
                    break;
                }
            }
        }
        Throwable exceptionOf = Result.exceptionOrNull(value);
        // A failed request ends one-tap login the same way as a terminal status: the ticket is
        // dropped and the account page is shown.
        if (exceptionOf != null) {
            act.linkTicket = null;
            act.showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
        }
        return Unit.INSTANCE;
    }

    /**
     * Handles one QR login poll, but only while the QR page is showing and its ticket still equals
     * the one this poll was started for; results for a stale or replaced code are ignored.
     * Terminal statuses clear qrCode and mark the status line, authenticated finishes the
     * activity, and pending statuses start the next poll at the server's interval.
     */
    private final Object handleQrPoll(Object obj) {
        AuthActivity act = (AuthActivity) target;
        String ticket = (String) payload;
        Object value = ((Result) obj).value;
        if (act.currentPage == AuthScreen.QR && Intrinsics.areEqual(act.qrCode, ticket)) {
            if (!(value instanceof Failure)) {
                DevicePollResult status = (DevicePollResult) value;
                switch (status.status) {
                    case "expired":
                    case "failed":
                    case "consumed":
                    case "cancelled": {
                        act.qrCode = null;
                        View pageView = act.getWindow().getDecorView();
                        // The status line is found by the tag the QR page builder gives it. If
                        // that view is not in the window, the lookup yields null and the text
                        // update is skipped.
                        TextView qrText = (TextView) pageView.findViewWithTag("oww-poll-status");
                        if (qrText != null) {
                            qrText.setText("二维码已失效，请刷新。");
                            qrText.setTextColor(AuthActivity.warningColor);
                        }
                        break;
                    }
                    case "authenticated":
                        act.finish();
                        break;
                    default:
                        act.startQrPolling(status.pollIntervalSeconds);
                        break;
                }
            }
            Throwable exceptionOf = Result.exceptionOrNull(value);
            if (exceptionOf != null) {
                ApiException apiEx = exceptionOf instanceof ApiException ? (ApiException) exceptionOf : null;
                View pageView = act.getWindow().getDecorView();
                TextView statusText = (TextView) pageView.findViewWithTag("oww-poll-status");
                if (statusText != null) {
                    statusText.setText(AuthActivity.errorMessage(exceptionOf));
                    boolean retryable = apiEx != null && apiEx.retryable;
                    // Retryable errors are shown in the warning colour, all others in the error
                    // colour.
                    statusText.setTextColor(!retryable ? AuthActivity.errorColor : AuthActivity.warningColor);
                }
                boolean shouldRetry = apiEx != null && apiEx.retryable;
                // Only retryable API errors keep polling, at a fixed 3-second interval; any other
                // failure starts no further poll.
                if (shouldRetry) {
                    act.startQrPolling(3);
                }
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (tag) {
            case 0: {
                MainActivity act = (MainActivity) target;
                Function0 afterAction = (Function0) payload;
                Object value = ((Result) obj).value;
                // The flag is cleared before the lifecycle check, so it is reset even when the
                // activity is finishing.
                act.signInStarted = false;
                if (!act.isDestroyed() && !act.isFinishing()) {
                    Throwable exceptionOf = Result.exceptionOrNull(value);
                    if (exceptionOf == null) {
                        // On success the value is a Pair whose second element is the CloudPolicy;
                        // the first element is not used here.
                        CloudPolicy policy = (CloudPolicy) ((Pair) value).getSecond();
                        // When checkAppAvailable rejects the policy, no login state is set and
                        // afterAction is not run.
                        if (act.checkAppAvailable(policy)) {
                            UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                            UpdateChecker checker = act.updater;
                            if (checker == null) {
                                // The updater must be initialised before a login result arrives;
                                // otherwise this throws.
                                Intrinsics.throwUninitializedPropertyAccessException("updater");
                                throw null;
                            }
                            checker.setVisible(true);
                            act.accountNote = "已登录 · 最多五台本人设备";
                            // If the activity was marked stopped, the update check runs again now.
                            // An active check gets pendingToast set instead of a second check;
                            // otherwise checkUpdate(true) starts one. Clearing stopped means this
                            // happens once per stop.
                            if (act.stopped) {
                                UpdateChecker uc = act.updater;
                                if (uc == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("updater");
                                    throw null;
                                }
                                if (uc.visible) {
                                    if (uc.checking) {
                                        uc.pendingToast = true;
                                    } else {
                                        uc.checkUpdate(true);
                                    }
                                }
                                act.stopped = false;
                            }
                            // afterAction may be null. It runs last, after the login state above
                            // is in place.
                            if (afterAction != null) {
                                afterAction.invoke();
                            }
                        }
                    } else {
                        // On failure the updater is hidden and the exception message, or an empty
                        // string, becomes the account note.
                        UpdateHelper.consentCheckedAt = 0L;
                        UpdateChecker checker = act.updater;
                        if (checker == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("updater");
                            throw null;
                        }
                        checker.setVisible(false);
                        String msg = exceptionOf.getMessage();
                        act.accountNote = msg != null ? msg : "";
                    }
                    // The home page is redrawn only when it is the current screen, so the new
                    // account note shows at once.
                    if (act.onHomeScreen) {
                        act.showHomePage();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                AtomicInteger holder = (AtomicInteger) target;
                CountDownLatch latch = (CountDownLatch) payload;
                // The value is stored before countDown, so a thread returning from latch.await()
                // is guaranteed to see it. Reversing the two calls would let the waiter read a
                // stale value.
                int intVal = (Integer) obj;
                int nonNull = RdpActivity.DEFAULT_ID;
                holder.set(intVal);
                latch.countDown();
                return Unit.INSTANCE;
            }
            case 2: {
                SessionRepository repo = (SessionRepository) target;
                AndroidRemoteActivity act = (AndroidRemoteActivity) payload;
                Object value = ((Result) obj).value;
                int sentinel = AndroidRemoteActivity.INITIAL_VALUE;
                // The repository is shut down whatever the outcome.
                repo.shutdown();
                Throwable exceptionOf = Result.exceptionOrNull(value);
                if (exceptionOf == null) {
                    CloudPolicy policy = (CloudPolicy) ((Pair) value).getSecond();
                    Object defaultObj = FeatureGate.gate;
                    // Capture is requested only when the ANDROID_REMOTE feature check passes and
                    // the policy allows it. A disallowed policy shows its message; a failed
                    // feature check does nothing here.
                    if (FeatureGate.checkEnabled(act, ClientType.ANDROID_REMOTE, false)) {
                        if (!policy.allowed) {
                            act.showToast(policy.message);
                        } else {
                            UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                            // The projection consent result returns to the activity's
                            // onActivityResult with request code 71.
                            act.startActivityForResult(act.getSystemService(MediaProjectionManager.class)
                                    .createScreenCaptureIntent(), 71);
                        }
                    }
                } else {
                    String errMsg = exceptionOf.getMessage();
                    act.showToast(errMsg != null ? errMsg : "");
                }
                return Unit.INSTANCE;
            }
            case 3: {
                try {
                    // JSONException is checked, so it is rethrown unchecked through rethrow.
                    return handleSignalPoll(obj);
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            }
            case 4: {
                return handleAuthPoll(obj);
            }
            case 5: {
                return handleQrPoll(obj);
            }
            default: {
                // Builds the QR login page from a DeviceCode, but only if the user is still on the
                // QR page when the code arrives; otherwise the result is dropped. A failed request
                // puts its error text on the statusText supplied as payload.
                AuthActivity act = (AuthActivity) target;
                TextView statusText = (TextView) payload;
                Object value = ((Result) obj).value;
                AuthScreen currentPage = act.currentPage;
                AuthScreen qrPage = AuthScreen.QR;
                if (currentPage == qrPage) {
                    if (!(value instanceof Failure)) {
                        DeviceCode code = (DeviceCode) value;
                        act.currentPage = qrPage;
                        act.qrCode = code.ticket;
                        int interval = code.pollIntervalSeconds;
                        act.qrExpirySeconds = interval;
                        LinearLayout layout = new LinearLayout(act);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setGravity(Gravity.CENTER_HORIZONTAL);
                        TextView heading = new TextView(act);
                        heading.setText("手机扫描登录");
                        heading.setTextSize(17.0f);
                        int primaryColor = AuthActivity.textPrimary;
                        heading.setTextColor(primaryColor);
                        heading.setGravity(Gravity.CENTER);
                        heading.setIncludeFontPadding(false);
                        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
                        layout.addView(heading, AuthActivity.paramsWithDefaults(act, -2, 21, 0, 0, 12));
                        ImageView qrView = new ImageView(act);
                        String qrContent = code.verificationUriComplete;
                        // The code is encoded at 82 dp in pixels, one bitmap pixel per matrix
                        // cell. It is shown in an 88 dp view with 4 dp padding per side, which
                        // leaves 80 dp that FIT_CENTER scales the image into.
                        int qrSize = act.dpToPx(82);

                        // Encode the verification link as a QR code: margin 1, UTF-8, level L.
                        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                        hints.put(EncodeHintType.MARGIN, 1);
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                        BitMatrix matrix;
                        try {
                            matrix = new QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
                        } catch (WriterException e) {
                            throw rethrow(e);
                        }
                        Bitmap renderedBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                        for (int bitY = 0; bitY < qrSize; bitY++) {
                            for (int bitX = 0; bitX < qrSize; bitX++) {
                                // Set cells become opaque black (-16777216 is ARGB 0xFF000000) and
                                // all others white (-1).
                                renderedBitmap.setPixel(bitX, bitY, matrix.get(bitX, bitY) ? -16777216 : -1);
                            }
                        }
                        qrView.setImageBitmap(renderedBitmap);
                        qrView.setContentDescription("手机扫码登录二维码");
                        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        qrView.setPadding(act.dpToPx(4), act.dpToPx(4), act.dpToPx(4), act.dpToPx(4));
                        qrView.setBackground(act.createRoundedBackground(-1, 8.0f));
                        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(act.dpToPx(88), act.dpToPx(88));
                        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
                        layout.addView(qrView, qrParams);
                        layout.addView(act.createTruncatedText("校验码 ".concat(code.userCode), 13.0f, primaryColor));
                        View pollStatus = act.createTruncatedText("等待手机确认授权…", 11.5f, AuthActivity.accentColor);
                        // This tag is how handleQrPoll later finds the status line to update.
                        pollStatus.setTag("oww-poll-status");
                        layout.addView(pollStatus);
                        LinearLayout actionRow = new LinearLayout(act);
                        actionRow.setOrientation(LinearLayout.HORIZONTAL);
                        actionRow.setGravity(Gravity.CENTER);
                        View refreshBtn = act.createActionButton("刷新", false, new AuthScreenAction(act, 10));
                        refreshBtn.setContentDescription("刷新二维码");
                        // Both buttons have width 0 and weight 1, so they split the row equally;
                        // the 2 dp end and start margins leave a 4 dp gap between them.
                        ViewGroup.MarginLayoutParams refreshParams = new LinearLayout.LayoutParams(0, act.dpToPx(30), 1.0f);
                        refreshParams.setMarginEnd(act.dpToPx(2));
                        refreshBtn.setLayoutParams(refreshParams);
                        View backBtn = act.createActionButton("返回", false, new AuthScreenAction(act, 11));
                        backBtn.setContentDescription("返回账号页");
                        ViewGroup.MarginLayoutParams backParams = new LinearLayout.LayoutParams(0, act.dpToPx(30), 1.0f);
                        backParams.setMarginStart(act.dpToPx(2));
                        backBtn.setLayoutParams(backParams);
                        actionRow.addView(refreshBtn);
                        actionRow.addView(backBtn);
                        actionRow.setLayoutParams(AuthActivity.paramsWithDefaults(act, act.dpToPx(116), 32, 2, 0, 8));
                        layout.addView(actionRow);
                        act.showScreen(layout, true);
                        // Polling starts only while the activity is resumed; otherwise the page is
                        // shown without a poll.
                        if (act.resumed) {
                            act.startQrPolling(interval);
                        }
                    }
                    Throwable exceptionOf = Result.exceptionOrNull(value);
                    if (exceptionOf != null) {
                        // The error goes on the caller-supplied TextView, because the QR page was
                        // never built.
                        statusText.setText(AuthActivity.errorMessage(exceptionOf));
                        statusText.setTextColor(AuthActivity.errorColor);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, and the cast is erased, so the
        // original exception is thrown unchanged. The RuntimeException return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}

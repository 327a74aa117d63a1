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
import app.signal.SignalingProtocol;
import app.ui.UpdateChecker;
import secure.store.SecureKeyStore;
import common.codec.BitArray;
import common.codec.CharacterSetEci;
import common.codec.CharacterSets;
import barcode.encode.EncodeHintType;
import barcode.encode.WriterException;
import barcode.enums.EcLevels;
import barcode.qr.encoder.BlockPair;
import barcode.qr.encoder.ByteMatrix;
import barcode.qr.encoder.EncodeInput;
import barcode.qr.encoder.MatrixUtil;
import barcode.qr.encoder.QrEncoder;
import barcode.qr.encoder.Segment;
import barcode.qr.encoder.VersionPlan;
import barcode.qr.model.ECB;
import barcode.qr.model.ECBlocks;
import barcode.qr.model.Mode;
import barcode.qr.model.Version;
import barcode.qr.gf.GaloisField;
import barcode.qr.gf.GfPoly;
import app.result.Failure;
import app.result.LoginResult;
import app.result.Result;
import app.result.Unit;
import app.util.CollectionSizes;
import app.util.CollectionUtils;
import app.callback.ActionCallback;
import app.callback.Callback;
import app.support.Checks;
import app.support.PointHolder;
import app.range.IntProgression;
import app.range.IntProgressionIterator;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * A Callback whose behaviour is chosen by tag. Tag 0 handles a MainActivity login result, 1 passes
 * an int to a thread waiting on a latch, 2 is the policy check before screen capture, 3 a
 * signaling poll, and 4 and 5 the AuthActivity polls. Any other tag builds the QR login page.
 * target and payload are cast per tag, so a mismatched pair fails with ClassCastException on the
 * first invoke.
 */
public final class ActivityTask implements Callback {

    public final int tag;
    public final Object target;
    public final Object payload;

    public ActivityTask(Object target, Object payload, int tag) {
        super();
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    private final Object handleSignalPoll(Object obj) throws JSONException {
        SignalingSession session = (SignalingSession) target;
        JSONArray submitted = (JSONArray) payload;
        Object value = ((Result) obj).value;
        // This is cleared before the closed check, so a closed session is not left marked as
        // polling.
        session.polling = false;
        if (!session.closed) {
            Throwable exceptionOf = Result.exceptionOrNull(value);
            if (exceptionOf == null) {
                JSONObject data = (JSONObject) value;
                SignalingProtocol.connectionReady = SystemClock.elapsedRealtime();
                // Both timestamps mark the last successful poll. The 30-second give-up window in
                // the error branch counts from createdAt.
                session.createdAt = SystemClock.elapsedRealtime();
                // A closed or expired state reports through errorCallback and skips the ICE and
                // signal handling below. The next poll is still scheduled.
                if (CollectionUtils.listOf(new String[]{"closed", "expired"}).contains(data.optString("state"))) {
                    session.errorCallback.invoke("连接已结束，请重新创建会话");
                } else {
                    // Queued outgoing signals are discarded whenever the server's generation
                    // differs from the one last seen. The new generation is stored before the
                    // callback sees the data.
                    if (data.optLong("generation") != session.generation) {
                        session.outbox.clear();
                        session.generation = data.optLong("generation");
                    }
                    ((Callback) session.callback).invoke(data);
                    JSONArray servers = data.optJSONArray("ice_servers");
                    if (servers != null) {
                        PeerSession peer = session.channel;
                        if (peer != null) {
                            PeerConnection conn = peer.peerConnection;
                            PeerConnection.RTCConfiguration cfg = peer.config;
                            // Refresh the ICE servers at most every four minutes, and only when a TURN server is offered.
                            if (!peer.closed.get() && SystemClock.elapsedRealtime() - peer.startTimeMs >= 240000L) {
                                IntProgression indices = SignalingProtocol.rangeUntil(0, servers.length());
                                ArrayList<JSONObject> list = new ArrayList<>(CollectionSizes.sizeOrDefault(indices));
                                Iterator it = indices.iterator();
                                while (((IntProgressionIterator) it).hasNext) {
                                    int i = ((IntProgressionIterator) it).nextInt();
                                    list.add(servers.getJSONObject(i));
                                }
                                if (!list.isEmpty()) {
                                    serverLoop:
                                    for (JSONObject o : list) {
                                        JSONArray urls = o.getJSONArray("urls");
                                        IntProgression inner = SignalingProtocol.rangeUntil(0, urls.length());
                                        if (inner instanceof Collection && ((Collection<?>) inner).isEmpty()) {
                                            continue;
                                        }
                                        Iterator it2 = inner.iterator();
                                        String url;
                                        do {
                                            if (!((IntProgressionIterator) it2).hasNext) {
                                                // A server with no turn URL moves the scan on to the
                                                // next server.
                                                continue serverLoop;
                                            }
                                            int i = ((IntProgressionIterator) it2).nextInt();
                                            url = urls.getString(i);
                                        } while (!url.startsWith("turn"));
                                        // Once any TURN URL is found, every listed server is
                                        // installed, not only that one, and the scan ends after
                                        // this pass. A missing username or credential becomes an
                                        // empty string through optString.
                                        ArrayList<PeerConnection.IceServer> serverList = new ArrayList<>(CollectionSizes.sizeOrDefault(list));
                                        for (JSONObject srv : list) {
                                            JSONArray extractedUrls = srv.getJSONArray("urls");
                                            IntProgression inRange = SignalingProtocol.rangeUntil(0, extractedUrls.length());
                                            ArrayList<String> stringList = new ArrayList<>(CollectionSizes.sizeOrDefault(inRange));
                                            Iterator it3 = inRange.iterator();
                                            while (((IntProgressionIterator) it3).hasNext) {
                                                int i = ((IntProgressionIterator) it3).nextInt();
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
                                        // startTimeMs resets only when the connection accepts the
                                        // new configuration, so a rejected update is retried on
                                        // the next poll. Only the caller restarts ICE and sends a
                                        // new offer.
                                        if (conn.setConfiguration(cfg)) {
                                            peer.startTimeMs = SystemClock.elapsedRealtime();
                                            if (peer.isCaller) {
                                                conn.restartIce();
                                                peer.createOffer();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    JSONArray signals = data.optJSONArray("signals");
                    if (signals == null) {
                        signals = new JSONArray();
                    }
                    int signalCount = signals.length();
                    for (int idx = 0; idx < signalCount; idx++) {
                        JSONObject sig = signals.getJSONObject(idx);
                        // With no channel, or a closed one, the signal is skipped, but the cursor
                        // below still moves past it.
                        PeerSession ps = session.channel;
                        if (ps != null) {
                            String msgType = sig.getString("type");
                            JSONObject payloadObj = sig.getJSONObject("data");
                            if (!ps.closed.get()) {
                                // hashCode picks the case and equals confirms it, since different
                                // strings can share a hash. Unknown types are ignored.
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
                                            SessionDescription.Type sdpType = msgType.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
                                            SessionDescription sdp = new SessionDescription(sdpType, payloadObj.getString("sdp"));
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
                        // max keeps the cursor from moving backwards when ids arrive out of order.
                        session.pollCursor = Math.max(session.pollCursor, sigId);
                    }
                }
            } else {
                // Put the unsent signals back so the next poll retries them.
                int i = submitted.length();
                // Unsent signals are appended after anything queued while this request was in
                // flight.
                for (int j = 0; j < i; j++) {
                    session.outbox.add(submitted.getJSONObject(j));
                }
                // && binds tighter than ||. The poll gives up on a non-retryable ApiException, or
                // on any error more than 30 seconds after the last successful poll. Other errors
                // retry on the normal schedule.
                if (exceptionOf instanceof ApiException && !((ApiException) exceptionOf).retryable
                        || SystemClock.elapsedRealtime() - session.createdAt > 30000L) {
                    SignalingProtocol.connectionReady = 0L;
                    Callback cb = session.errorCallback;
                    String msg = exceptionOf.getMessage();
                    cb.invoke(msg == null ? "连接验证失败" : msg);
                    return Unit.INSTANCE;
                }
            }
            // While the session is open, polls repeat every 700 ms after successes and retryable
            // failures alike.
            session.handler.postDelayed(new BackgroundTask(2, session), 700L);
        }
        return Unit.INSTANCE;
    }

    private final Object handleAuthPoll(Object obj) {
        AuthActivity act = (AuthActivity) target;
        PointHolder holder = (PointHolder) payload;
        Object value = ((Result) obj).value;
        // A Failure skips the switch and is handled below. Terminal statuses drop the ticket, and
        // any unlisted status counts as pending.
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
                    Object pollAction = holder.action;
                    // holder.action must be set before the first result arrives, or this throws.
                    if (pollAction == null) {
                        Checks.throwUninitialized("poll");
                        throw null;
                    }
                    BackgroundTask pollTask = new BackgroundTask(4, (ActionCallback) pollAction);
                    Object token = AuthActivity.verifyToken;
                    long scheduledTime = SystemClock.uptimeMillis();
                    int interval = status.pollIntervalSeconds;
                    // The interval is floored at 1 second, so 0 or a negative value becomes 1000
                    // ms. The poll is posted with verifyToken so pending polls can be removed
                    // through that token.
                    handler.postAtTime(pollTask, token, (interval < 1 ? 1 : interval) * 1000L + scheduledTime);
                    break;
                }
            }
        }
        Throwable exceptionOf = Result.exceptionOrNull(value);
        if (exceptionOf != null) {
            act.linkTicket = null;
            act.showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
        }
        return Unit.INSTANCE;
    }

    private final Object handleQrPoll(Object obj) {
        AuthActivity act = (AuthActivity) target;
        String ticket = (String) payload;
        Object value = ((Result) obj).value;
        // Results for a page the user left, or for a code that has been replaced, are ignored. A
        // late response therefore cannot touch the current page.
        if (act.currentPage == AuthScreen.QR && Checks.areEqual(act.qrCode, ticket)) {
            if (!(value instanceof Failure)) {
                DevicePollResult status = (DevicePollResult) value;
                switch (status.status) {
                    case "expired":
                    case "failed":
                    case "consumed":
                    case "cancelled": {
                        act.qrCode = null;
                        View pageView = act.getWindow().getDecorView();
                        // This tag must match the one set on the status line when the QR page is
                        // built.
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
                        // A pending status polls again at the server's interval.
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
                    statusText.setTextColor(!retryable ? AuthActivity.errorColor : AuthActivity.warningColor);
                }
                // A retryable error polls again after 3 seconds. Any other error leaves the
                // message shown and stops polling.
                boolean shouldRetry = apiEx != null && apiEx.retryable;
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
                ActionCallback afterAction = (ActionCallback) payload;
                Object value = ((Result) obj).value;
                // This is cleared before the destroyed check, so a later login can start even if
                // this activity is finishing.
                act.loginStarted = false;
                if (!act.isDestroyed() && !act.isFinishing()) {
                    Throwable exceptionOf = Result.exceptionOrNull(value);
                    if (exceptionOf == null) {
                        CloudPolicy policy = (CloudPolicy) ((LoginResult) value).value;
                        // afterAction runs only when the policy passes. The home page still
                        // refreshes below either way.
                        if (act.checkAppAvailable(policy)) {
                            SignalingProtocol.connectionReady = SystemClock.elapsedRealtime();
                            UpdateChecker checker = act.updater;
                            if (checker == null) {
                                Checks.throwUninitialized("updater");
                                throw null;
                            }
                            checker.setVisible(true);
                            act.accountNote = "已登录 · 最多五台本人设备";
                            // When stopped is set, an update check runs now, or pendingToast is
                            // set if one is already running. The flag is then cleared.
                            if (act.stopped) {
                                UpdateChecker uc = act.updater;
                                if (uc == null) {
                                    Checks.throwUninitialized("updater");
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
                            if (afterAction != null) {
                                afterAction.run();
                            }
                        }
                    } else {
                        SignalingProtocol.connectionReady = 0L;
                        UpdateChecker checker = act.updater;
                        if (checker == null) {
                            Checks.throwUninitialized("updater");
                            throw null;
                        }
                        checker.setVisible(false);
                        String msg = exceptionOf.getMessage();
                        // A null message shows as an empty note.
                        act.accountNote = msg != null ? msg : "";
                    }
                    if (act.homeShown) {
                        act.showHomePage();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                AtomicInteger holder = (AtomicInteger) target;
                CountDownLatch latch = (CountDownLatch) payload;
                int intVal = (Integer) obj;
                int nonNull = RdpActivity.DEFAULT_ID;
                // The value is stored before countDown, so a thread released from await() sees it.
                holder.set(intVal);
                latch.countDown();
                return Unit.INSTANCE;
            }
            case 2: {
                SessionRepository repo = (SessionRepository) target;
                AndroidRemoteActivity act = (AndroidRemoteActivity) payload;
                Object value = ((Result) obj).value;
                int sentinel = AndroidRemoteActivity.INITIAL_VALUE;
                // The repository is shut down on every result, success or failure.
                repo.shutdown();
                Throwable exceptionOf = Result.exceptionOrNull(value);
                if (exceptionOf == null) {
                    CloudPolicy policy = (CloudPolicy) ((LoginResult) value).value;
                    Object defaultObj = FeatureGate.gate;
                    // Capture is requested only when the gate passes and the policy allows it. 71
                    // is the request code handed back with the capture result.
                    if (FeatureGate.checkEnabled(act, ClientType.ANDROID_REMOTE, false)) {
                        if (!policy.allowed) {
                            act.showToast(policy.message);
                        } else {
                            SignalingProtocol.connectionReady = SystemClock.elapsedRealtime();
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
                    // A JSONException leaves invoke unwrapped even though invoke declares none.
                    // The throw ends this case without a return.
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
                AuthActivity act = (AuthActivity) target;
                TextView statusText = (TextView) payload;
                Object value = ((Result) obj).value;
                AuthScreen currentPage = act.currentPage;
                AuthScreen qrPage = AuthScreen.QR;
                // The page is built only if the user is still on the QR page when the code
                // arrives.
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
                        int qrSize = act.dpToPx(82);

                        // Encode the verification link as a QR code.
                        LoginResult[] hintPairs = new LoginResult[2];
                        EncodeHintType marginKey = EncodeHintType.MARGIN;
                        Integer marginValue = 1;
                        hintPairs[0] = new LoginResult(marginKey, marginValue);
                        EncodeHintType charsetKey = EncodeHintType.CHARACTER_SET;
                        hintPairs[1] = new LoginResult(charsetKey, "UTF-8");
                        LinkedHashMap<Object, Object> hintsMap = new LinkedHashMap<>(SignalingProtocol.capacityFor(2));
                        for (int i = 0; i < 2; i++) {
                            LoginResult pair = hintPairs[i];
                            hintsMap.put(pair.key, pair.value);
                        }
                        // Empty content cannot be encoded. An empty verificationUriComplete makes
                        // this throw out of invoke, and the page is never shown.
                        if (qrContent.isEmpty()) {
                            throw new IllegalArgumentException("Found empty contents");
                        }
                        if (qrSize < 0 || qrSize < 0) {
                            throw new IllegalArgumentException("Requested dimensions are too small: " + qrSize + "x" + qrSize);
                        }
                        // Error correction level as 1 = L, 2 = M, 3 = Q, 4 = H.
                        EncodeHintType ecLevelKey = EncodeHintType.ERROR_CORRECTION;
                        int ecLevel;
                        if (hintsMap.containsKey(ecLevelKey)) {
                            String ecStr = hintsMap.get(ecLevelKey).toString();
                            if (ecStr == null) {
                                throw new NullPointerException("Name is null");
                            }
                            switch (ecStr) {
                                case "L":
                                    ecLevel = 1;
                                    break;
                                case "M":
                                    ecLevel = 2;
                                    break;
                                case "Q":
                                    ecLevel = 3;
                                    break;
                                case "H":
                                    ecLevel = 4;
                                    break;
                                default:
                                    throw new IllegalArgumentException("No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.".concat(ecStr));
                            }
                        } else {
                            // Without an error-correction hint, level 1 is used. None is added
                            // above, so this symbol always uses it.
                            ecLevel = 1;
                        }
                        // Without a margin hint the quiet zone is 4 modules. The hint above sets
                        // 1.
                        int quietZone = hintsMap.containsKey(marginKey) ? Integer.parseInt(hintsMap.get(marginKey).toString()) : 4;
                        Charset utf8 = QrEncoder.DEFAULT_ENCODING;
                        Mode inputMode = Mode.BYTE;
                        EncodeHintType fnc1Key = EncodeHintType.GS1_FORMAT;
                        boolean fnc1Mode;
                        if (hintsMap.containsKey(fnc1Key) && Boolean.parseBoolean(hintsMap.get(fnc1Key).toString())) {
                            fnc1Mode = true;
                        } else {
                            fnc1Mode = false;
                        }
                        EncodeHintType compactKey = EncodeHintType.QR_COMPACT;
                        int compactFlag = hintsMap.containsKey(compactKey) && Boolean.parseBoolean(hintsMap.get(compactKey).toString()) ? 1 : 0;
                        boolean hasCharset = hintsMap.containsKey(charsetKey);
                        Charset charsetToUse;
                        if (hasCharset) {
                            try {
                                charsetToUse = Charset.forName(hintsMap.get(charsetKey).toString());
                            } catch (UnsupportedCharsetException ex) {
                                charsetToUse = utf8;
                            }
                        } else {
                            charsetToUse = utf8;
                        }
                        BitArray dataBits;
                        Version version;
                        // QR_COMPACT is never among the hints built above, so the else branch
                        // always runs here. When set, the cheapest of the three plans that fits
                        // wins, and no fit throws.
                        if (compactFlag != 0) {
                            Charset encodingForPlan = charsetToUse.equals(utf8) ? null : charsetToUse;
                            VersionPlan[] choices = new VersionPlan[3];
                            EncodeInput planner = new EncodeInput(qrContent, encodingForPlan, fnc1Mode, ecLevel);
                            int compactLevel = planner.ecLevel;
                            Version[] compactVersions = {EncodeInput.versionFor(1), EncodeInput.versionFor(2), EncodeInput.versionFor(3)};
                            choices[0] = planner.planFor(compactVersions[0]);
                            choices[1] = planner.planFor(compactVersions[1]);
                            choices[2] = planner.planFor(compactVersions[2]);
                            int bestCost = Integer.MAX_VALUE;
                            int chosenIndex = -1;
                            for (int ti = 0; ti < 3; ti++) {
                                VersionPlan plan = choices[ti];
                                int cost = plan.totalBits(plan.version);
                                if (QrEncoder.willFit(cost, compactVersions[ti], compactLevel) && cost < bestCost) {
                                    bestCost = cost;
                                    chosenIndex = ti;
                                }
                            }
                            if (chosenIndex < 0) {
                                throw new WriterException("Data too big for any version");
                            }
                            VersionPlan chosenPlan = choices[chosenIndex];
                            dataBits = new BitArray();
                            ArrayList assembledSegments = chosenPlan.segments;
                            int segCount = assembledSegments.size();
                            int segCursor = 0;
                            while (segCursor < segCount) {
                                Object segObj = assembledSegments.get(segCursor);
                                segCursor++;
                                Segment seg = (Segment) segObj;
                                int tableIndex = seg.index;
                                VersionPlan segPlan = seg.plan;
                                EncodeInput inputRef = segPlan.input;
                                Mode segMode = seg.mode;
                                dataBits.appendBits(segMode.bits, 4);
                                int segLen = seg.length;
                                if (segLen > 0) {
                                    dataBits.appendBits(seg.characterCount(), segMode.characterCountBits(segPlan.version));
                                }
                                if (segMode == Mode.ECI) {
                                    Charset cs = inputRef.encodingTable.entries[tableIndex].charset();
                                    dataBits.appendBits(((CharacterSetEci) CharacterSetEci.byName.get(cs.name())).values[0], 8);
                                } else if (segLen > 0) {
                                    String fullContent = inputRef.contents;
                                    int stringStart = seg.start;
                                    QrEncoder.appendBytes(fullContent.substring(stringStart, segLen + stringStart), segMode, dataBits,
                                            inputRef.encodingTable.entries[tableIndex].charset());
                                }
                            }
                            version = chosenPlan.version;
                        } else {
                            Charset shiftJis = CharacterSets.SHIFT_JIS;
                            Mode selectedMode;
                            // KANJI needs a Shift_JIS charset and content made only of double-byte
                            // kanji. The charset hint above is UTF-8, so this always chooses among
                            // the other modes.
                            if (shiftJis == null || !shiftJis.equals(charsetToUse) || !QrEncoder.isOnlyDoubleByteKanji(qrContent)) {
                                boolean hasLetter = false;
                                boolean hasDigit = false;
                                int cursor = 0;
                                // This picks the narrowest mode that covers every character.
                                // Digits only give NUMERIC. Any other character in the
                                // alphanumeric table gives ALPHANUMERIC. Anything else, lowercase
                                // letters included, gives BYTE. The '`' bound keeps the lookup
                                // inside the table.
                                while (true) {
                                    if (cursor < qrContent.length()) {
                                        char valueChar = qrContent.charAt(cursor);
                                        if (valueChar >= '0' && valueChar <= '9') {
                                            hasDigit = true;
                                            cursor++;
                                            continue;
                                        }
                                        int[] lookupTable = QrEncoder.ALPHANUMERIC_TABLE;
                                        if ((valueChar < '`' ? lookupTable[valueChar] : -1) != -1) {
                                            hasLetter = true;
                                            cursor++;
                                            continue;
                                        }
                                    } else {
                                        if (hasLetter) {
                                            selectedMode = Mode.ALPHANUMERIC;
                                            break;
                                        }
                                        if (hasDigit) {
                                            selectedMode = Mode.NUMERIC;
                                            break;
                                        }
                                    }
                                    selectedMode = inputMode;
                                    break;
                                }
                            } else {
                                selectedMode = Mode.KANJI;
                            }
                            BitArray modeBits = new BitArray();
                            // BYTE mode with a charset hint gets an ECI header: indicator 7 plus
                            // the charset's 8-bit ECI value. A charset with no ECI entry gets no
                            // header.
                            if (selectedMode == inputMode && hasCharset) {
                                CharacterSetEci eciInfo = (CharacterSetEci) CharacterSetEci.byName.get(charsetToUse.name());
                                if (eciInfo != null) {
                                    modeBits.appendBits(7, 4);
                                    modeBits.appendBits(eciInfo.values[0], 8);
                                }
                            }
                            if (fnc1Mode) {
                                // Indicator 5 marks FNC1 in first position. It must come after any
                                // ECI header and before the data mode indicator.
                                modeBits.appendBits(5, 4);
                            }
                            modeBits.appendBits(selectedMode.bits, 4);
                            BitArray contentBits = new BitArray();
                            QrEncoder.appendBytes(qrContent, selectedMode, contentBits, charsetToUse);
                            EncodeHintType versionKey = EncodeHintType.QR_VERSION;
                            if (!hintsMap.containsKey(versionKey)) {
                                // Estimate with version 1, then search again with the count bits of the first fit.
                                Version probeVersion = Version.forNumber(1);
                                int modeBitLen = modeBits.size;
                                int baseLen = selectedMode.characterCountBits(probeVersion) + modeBitLen + contentBits.size;
                                int candidate = 1;
                                versionSearch:
                                while (true) {
                                    if (candidate > 40) {
                                        throw new WriterException("Data too big");
                                    }
                                    Version candidateVersion = Version.forNumber(candidate);
                                    if (QrEncoder.willFit(baseLen, candidateVersion, ecLevel)) {
                                        int modeBitLen2 = modeBits.size;
                                        // The count field widens with the version; in BYTE mode it
                                        // is 8 bits up to version 9 and 16 from version 10. The
                                        // first estimate can therefore come up short. This pass
                                        // re-checks from version 1 using the width of the version
                                        // that first fitted.
                                        int candidateTotalLen = selectedMode.characterCountBits(candidateVersion) + modeBitLen2 + contentBits.size;
                                        for (int innerCandidate = 1; innerCandidate <= 40; innerCandidate++) {
                                            version = Version.forNumber(innerCandidate);
                                            if (QrEncoder.willFit(candidateTotalLen, version, ecLevel)) {
                                                break versionSearch;
                                            }
                                        }
                                        throw new WriterException("Data too big");
                                    }
                                    candidate++;
                                }
                            } else {
                                version = Version.forNumber(Integer.parseInt(hintsMap.get(versionKey).toString()));
                                int modeBitLen = modeBits.size;
                                if (!QrEncoder.willFit(selectedMode.characterCountBits(version) + modeBitLen + contentBits.size, version, ecLevel)) {
                                    throw new WriterException("Data too big for requested version");
                                }
                            }
                            dataBits = new BitArray();
                            int modePrefixLen = modeBits.size;
                            dataBits.ensureCapacity(modePrefixLen);
                            for (int modeIdx = 0; modeIdx < modePrefixLen; modeIdx++) {
                                dataBits.appendBit(modeBits.get(modeIdx));
                            }
                            int payloadLen;
                            // The count field holds a byte count in BYTE mode and a character
                            // count in the other modes.
                            if (selectedMode == inputMode) {
                                payloadLen = contentBits.getSizeInBytes();
                            } else {
                                payloadLen = qrContent.length();
                            }
                            int countBitsForVersion = selectedMode.characterCountBits(version);
                            int maxCountValue = 1 << countBitsForVersion;
                            // The count must fit its field. With 8 bits the largest is 255, so 256
                            // bytes throw "256 is bigger than 255".
                            if (payloadLen >= maxCountValue) {
                                throw new WriterException(payloadLen + " is bigger than " + --maxCountValue);
                            }
                            dataBits.appendBits(payloadLen, countBitsForVersion);
                            int contentBitLen = contentBits.size;
                            dataBits.ensureCapacity(dataBits.size + contentBitLen);
                            for (int contentIdx = 0; contentIdx < contentBitLen; contentIdx++) {
                                dataBits.appendBit(contentBits.get(contentIdx));
                            }
                        }

                        // Terminate, pad and split into Reed-Solomon blocks.
                        ECBlocks ecBlocks = version.ecBlocks[EcLevels.indexOf(ecLevel)];
                        int totalCw = version.totalCodewords;
                        int ecPerBlock = ecBlocks.ecCodewordsPerBlock;
                        ECB[] ecbArray = ecBlocks.blocks;
                        int numEcBlocks = 0;
                        for (ECB b : ecbArray) {
                            numEcBlocks += b.count;
                        }
                        // Data capacity is the total codewords minus the EC codewords of every
                        // block. For example, version 1 at level L has 26 codewords and one block
                        // of 7 EC bytes, which leaves 19 data bytes, or 152 bits.
                        int numDataBytes = totalCw - numEcBlocks * ecPerBlock;
                        int numTotalBits = numDataBytes * 8;
                        if (dataBits.size > numTotalBits) {
                            throw new WriterException("data bits cannot fit in the QR Code" + dataBits.size + " > " + numTotalBits);
                        }
                        // The terminator is up to four zero bits. It is shorter when capacity is
                        // nearly full and never runs past capacity.
                        for (int terminatorCursor = 0; terminatorCursor < 4 && dataBits.size < numTotalBits; terminatorCursor++) {
                            dataBits.appendBit(false);
                        }
                        // Zero bits then fill to a byte boundary. Capacity is a whole number of
                        // bytes, so this cannot overflow after the check above.
                        int bitsToByteAlign = dataBits.size & 7;
                        if (bitsToByteAlign > 0) {
                            for (; bitsToByteAlign < 8; bitsToByteAlign++) {
                                dataBits.appendBit(false);
                            }
                        }
                        int paddingNeeded = numDataBytes - dataBits.getSizeInBytes();
                        for (int padCursor = 0; padCursor < paddingNeeded; padCursor++) {
                            // Remaining bytes alternate 0xEC and 0x11, starting with 0xEC. For
                            // example, three missing bytes become EC 11 EC.
                            dataBits.appendBits((padCursor & 1) == 0 ? 236 : 17, 8);
                        }
                        if (dataBits.size != numTotalBits) {
                            throw new WriterException("Bits size does not equal capacity");
                        }
                        int groupCount = 0;
                        for (ECB entry : ecbArray) {
                            groupCount += entry.count;
                        }
                        if (dataBits.getSizeInBytes() != numDataBytes) {
                            throw new WriterException("Number of bits and data bytes does not match");
                        }
                        ArrayList<BlockPair> blockList = new ArrayList<>(groupCount);
                        int blockIndex = 0;
                        int dataBytesOffset = 0;
                        int maxEcLen2 = 0;
                        int maxDataLen2 = 0;
                        while (blockIndex < groupCount) {
                            int[] dataLenHolder = new int[1];
                            int[] ecLenHolder = new int[1];
                            if (blockIndex >= groupCount) {
                                throw new WriterException("Block ID too large");
                            }
                            // Blocks differ in total length by at most one. The remainder blocks
                            // get one extra data byte and come after the short ones. For example,
                            // version 5 at level Q has 134 codewords, 62 data bytes and 4 blocks.
                            // That gives 2 short blocks of 15 data and 18 EC bytes, then 2 long
                            // blocks of 16 data and 18 EC bytes.
                            int numLongBlocks = totalCw % groupCount;
                            int numShortBlocks = groupCount - numLongBlocks;
                            int totalPerShort = totalCw / groupCount;
                            int dataPerShort = numDataBytes / groupCount;
                            int dataPerLong = dataPerShort + 1;
                            int ecPerShort = totalPerShort - dataPerShort;
                            int ecPerLong = totalPerShort + 1 - dataPerLong;
                            // Every block must carry the same number of EC bytes. The three checks
                            // below reject any capacity that does not split this way.
                            if (ecPerShort != ecPerLong) {
                                throw new WriterException("EC bytes mismatch");
                            }
                            if (groupCount != numShortBlocks + numLongBlocks) {
                                throw new WriterException("RS blocks mismatch");
                            }
                            if (totalCw != (dataPerLong + ecPerLong) * numLongBlocks + (dataPerShort + ecPerShort) * numShortBlocks) {
                                throw new WriterException("Total bytes mismatch");
                            }
                            if (blockIndex < numShortBlocks) {
                                dataLenHolder[0] = dataPerShort;
                                ecLenHolder[0] = ecPerShort;
                            } else {
                                dataLenHolder[0] = dataPerLong;
                                ecLenHolder[0] = ecPerLong;
                            }
                            int dataLen = dataLenHolder[0];
                            byte[] blockData = new byte[dataLen];
                            int sourceBitOffset = dataBytesOffset * 8;
                            // Bytes are taken most significant bit first from this block's slice
                            // of the data. dataBytesOffset advances by dataLen after each block,
                            // so the blocks cover the data in order without overlap.
                            for (int extracted = 0; extracted < dataLen; extracted++) {
                                int accum = 0;
                                for (int bitPos = 0; bitPos < 8; bitPos++) {
                                    if (dataBits.get(sourceBitOffset)) {
                                        accum = 1 << 7 - bitPos | accum;
                                    }
                                    sourceBitOffset++;
                                }
                                blockData[extracted] = (byte) accum;
                            }
                            int ecLen = ecLenHolder[0];
                            int workingTotalLen = dataLen + ecLen;
                            int[] workingSymbols = new int[workingTotalLen];
                            for (int copyIndex = 0; copyIndex < dataLen; copyIndex++) {
                                workingSymbols[copyIndex] = blockData[copyIndex] & 0xff;
                            }
                            GaloisField gfEngine = GaloisField.QR_FIELD;
                            ArrayList<GfPoly> polyParts = new ArrayList<>();
                            polyParts.add(new GfPoly(gfEngine, new int[]{1}));
                            if (ecLen == 0) {
                                throw new IllegalArgumentException("No error correction bytes");
                            }
                            int dataSegmentLength = workingTotalLen - ecLen;
                            if (dataSegmentLength <= 0) {
                                throw new IllegalArgumentException("No data bytes provided");
                            }
                            // Build generator polynomials up to the needed degree.
                            if (ecLen >= polyParts.size()) {
                                GfPoly basePoly = polyParts.get(polyParts.size() - 1);
                                for (int index = polyParts.size(); index <= ecLen; index++) {
                                    int[] newArray = new int[2];
                                    newArray[0] = 1;
                                    newArray[1] = gfEngine.expTable[index - 1 + gfEngine.generatorBase];
                                    if (newArray[0] == 0) {
                                        int front;
                                        for (front = 1; front < 2 && newArray[front] == 0; front++) {
                                        }
                                        if (front == 2) {
                                            newArray = new int[]{0};
                                        } else {
                                            int newLen = 2 - front;
                                            int[] trimmed = new int[newLen];
                                            System.arraycopy(newArray, front, trimmed, 0, newLen);
                                            newArray = trimmed;
                                        }
                                    }
                                    GaloisField baseField = basePoly.field;
                                    if (!baseField.equals(gfEngine)) {
                                        throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                                    }
                                    // Coefficients are stored highest degree first, and
                                    // coefficient addition is XOR. A zero factor makes the product
                                    // the zero polynomial.
                                    if (!basePoly.isZero() && newArray[0] != 0) {
                                        int[] baseCoefficients = basePoly.coefficients;
                                        int baseLen = baseCoefficients.length;
                                        int factorLen = newArray.length;
                                        int[] product = new int[baseLen + factorLen - 1];
                                        for (int baseCoef = 0; baseCoef < baseLen; baseCoef++) {
                                            int valA = baseCoefficients[baseCoef];
                                            for (int coefIndex = 0; coefIndex < factorLen; coefIndex++) {
                                                product[baseCoef + coefIndex] ^= baseField.multiply(valA, newArray[coefIndex]);
                                            }
                                        }
                                        basePoly = new GfPoly(baseField, product);
                                    } else {
                                        basePoly = baseField.zero;
                                    }
                                    polyParts.add(basePoly);
                                }
                            }
                            GfPoly generatorPoly = polyParts.get(ecLen);
                            int[] trimmedSymbols = new int[dataSegmentLength];
                            System.arraycopy(workingSymbols, 0, trimmedSymbols, 0, dataSegmentLength);
                            if (dataSegmentLength == 0) {
                                throw new IllegalArgumentException();
                            }
                            // Leading zero coefficients are stripped so degree() reports the real
                            // degree. All-zero data becomes the one-element zero polynomial.
                            if (dataSegmentLength > 1 && trimmedSymbols[0] == 0) {
                                int findIndex;
                                for (findIndex = 1; findIndex < dataSegmentLength && trimmedSymbols[findIndex] == 0; findIndex++) {
                                }
                                if (findIndex == dataSegmentLength) {
                                    trimmedSymbols = new int[]{0};
                                } else {
                                    int newTrimLen = dataSegmentLength - findIndex;
                                    int[] newTrimmed = new int[newTrimLen];
                                    System.arraycopy(trimmedSymbols, findIndex, newTrimmed, 0, newTrimLen);
                                    trimmedSymbols = newTrimmed;
                                }
                            }
                            if (ecLen < 0) {
                                throw new IllegalArgumentException();
                            }
                            int segCoeffLen = trimmedSymbols.length;
                            // Appending ecLen zero coefficients multiplies the data polynomial by
                            // x^ecLen. This leaves room for the remainder, which becomes the EC
                            // bytes.
                            int[] segmentMonomial = new int[segCoeffLen + ecLen];
                            for (int copyDst = 0; copyDst < segCoeffLen; copyDst++) {
                                segmentMonomial[copyDst] = gfEngine.multiply(trimmedSymbols[copyDst], 1);
                            }
                            GfPoly divDividend = new GfPoly(gfEngine, segmentMonomial);
                            // Divide by the generator; the remainder gives the EC bytes.
                            GaloisField divisorField = generatorPoly.field;
                            int[] generatorCoefficients = generatorPoly.coefficients;
                            boolean divFieldMatch = gfEngine.equals(divisorField);
                            GfPoly zeroPoly = gfEngine.zero;
                            if (!divFieldMatch) {
                                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                            }
                            if (generatorPoly.isZero()) {
                                throw new IllegalArgumentException("Divide by 0");
                            }
                            int divTopIndex = generatorPoly.degree();
                            int topMonomial = generatorCoefficients[generatorCoefficients.length - 1 - divTopIndex];
                            if (topMonomial == 0) {
                                throw new ArithmeticException();
                            }
                            // This is the inverse of the generator's leading coefficient from the
                            // log and exp tables, exp[size - 1 - log(c)].
                            int invCoeff = gfEngine.expTable[gfEngine.size - gfEngine.logTable[topMonomial] - 1];
                            GfPoly divQuotient = zeroPoly;
                            GfPoly termPoly;
                            // Each step cancels the dividend's leading term by adding multiplier ·
                            // x^shift · generator. The loop stops once the remainder's degree is
                            // below the generator's, that is below ecLen. The quotient is built up
                            // but only the remainder is used.
                            for (; divDividend.degree() >= generatorPoly.degree() && !divDividend.isZero(); divDividend = divDividend.add(termPoly)) {
                                int shiftAmount = divDividend.degree() - generatorPoly.degree();
                                int dividendTopIndex = divDividend.degree();
                                int[] dividendCoefficients = divDividend.coefficients;
                                int multiplier = gfEngine.multiply(dividendCoefficients[dividendCoefficients.length - 1 - dividendTopIndex], invCoeff);
                                GaloisField termField = generatorPoly.field;
                                if (shiftAmount < 0) {
                                    throw new IllegalArgumentException();
                                }
                                if (multiplier == 0) {
                                    termPoly = termField.zero;
                                } else {
                                    int coeffLen = generatorCoefficients.length;
                                    int[] shiftedResult = new int[coeffLen + shiftAmount];
                                    for (int shiftRelay = 0; shiftRelay < coeffLen; shiftRelay++) {
                                        shiftedResult[shiftRelay] = termField.multiply(generatorCoefficients[shiftRelay], multiplier);
                                    }
                                    termPoly = new GfPoly(termField, shiftedResult);
                                }
                                if (shiftAmount < 0) {
                                    throw new IllegalArgumentException();
                                }
                                GfPoly quotientDelta;
                                if (multiplier == 0) {
                                    quotientDelta = zeroPoly;
                                } else {
                                    shiftAmount++;
                                    int[] quotientCoeffs = new int[shiftAmount];
                                    quotientCoeffs[0] = multiplier;
                                    quotientDelta = new GfPoly(gfEngine, quotientCoeffs);
                                }
                                divQuotient = divQuotient.add(quotientDelta);
                            }
                            int[] coeffsField = (new GfPoly[]{divQuotient, divDividend})[1].coefficients;
                            // A remainder with fewer than ecLen coefficients is left-padded with
                            // zeros so the EC bytes stay right-aligned. For example, ecLen 7 with
                            // a 6-term remainder gives one leading 0 byte.
                            int padCount = ecLen - coeffsField.length;
                            for (int padIdx = 0; padIdx < padCount; padIdx++) {
                                workingSymbols[dataSegmentLength + padIdx] = 0;
                            }
                            System.arraycopy(coeffsField, 0, workingSymbols, dataSegmentLength + padCount, coeffsField.length);
                            byte[] ecBytes = new byte[ecLen];
                            for (int extractCount = 0; extractCount < ecLen; extractCount++) {
                                // Here dataLen equals dataSegmentLength, so this reads back
                                // exactly the remainder written above.
                                ecBytes[extractCount] = (byte) workingSymbols[dataLen + extractCount];
                            }
                            blockList.add(new BlockPair(blockData, ecBytes));
                            maxDataLen2 = Math.max(maxDataLen2, dataLen);
                            maxEcLen2 = Math.max(maxEcLen2, ecLen);
                            dataBytesOffset += dataLenHolder[0];
                            blockIndex++;
                        }
                        if (numDataBytes != dataBytesOffset) {
                            throw new WriterException("Data bytes does not match offset");
                        }
                        // Interleave data bytes, then EC bytes, across the blocks.
                        BitArray resultBits = new BitArray();
                        for (int dataRound = 0; dataRound < maxDataLen2; dataRound++) {
                            for (BlockPair pair : blockList) {
                                byte[] pairData = pair.data;
                                // In the last data round only the long blocks still have a byte.
                                // Short blocks are skipped here, not padded.
                                if (dataRound < pairData.length) {
                                    resultBits.appendBits(pairData[dataRound], 8);
                                }
                            }
                        }
                        for (int ecRound = 0; ecRound < maxEcLen2; ecRound++) {
                            for (BlockPair pair : blockList) {
                                byte[] pairEc = pair.ec;
                                if (ecRound < pairEc.length) {
                                    resultBits.appendBits(pairEc[ecRound], 8);
                                }
                            }
                        }
                        // Every codeword must be placed exactly once, so the interleaved length
                        // must equal the version's total.
                        if (totalCw != resultBits.getSizeInBytes()) {
                            throw new WriterException("Interleaving error: " + totalCw + " and " + resultBits.getSizeInBytes() + " differ.");
                        }
                        // A version-v symbol is 4v + 17 modules square, for example 21 for version
                        // 1 and 29 for version 3.
                        int dimension = version.versionNumber * 4 + 17;
                        ByteMatrix matrixData = new ByteMatrix(dimension, dimension);
                        int matrixRows = matrixData.height;
                        int matrixCols = matrixData.width;
                        EncodeHintType maskKey = EncodeHintType.QR_MASK_PATTERN;
                        int finalMaskNum;
                        if (hintsMap.containsKey(maskKey)) {
                            int parsedMask = Integer.parseInt(hintsMap.get(maskKey).toString());
                            // A mask hint outside 0..7 counts as absent. No mask hint is added
                            // above, so the search always runs here.
                            finalMaskNum = (parsedMask >= 0 && parsedMask < 8 ? 1 : 0) == 0 ? -1 : parsedMask;
                        } else {
                            finalMaskNum = -1;
                        }
                        if (finalMaskNum == -1) {
                            // Choose the mask pattern with the lowest penalty score.
                            int lowestPenalty = Integer.MAX_VALUE;
                            finalMaskNum = -1;
                            for (int maskIter = 0; maskIter < 8; maskIter++) {
                                // Each trial overwrites matrixData. After the loop it holds the
                                // last mask tried, which is why the matrix is built again with the
                                // chosen mask afterwards.
                                MatrixUtil.buildMatrix(resultBits, ecLevel, version, maskIter, matrixData);
                                int rowPenalty = MatrixUtil.runPenalty(matrixData, true);
                                int basePenalty = MatrixUtil.runPenalty(matrixData, false) + rowPenalty;
                                byte[][] rawMatrix = matrixData.matrix;
                                int blockSize2by2 = 0;
                                for (int rowIdx = 0; rowIdx < matrixRows - 1; rowIdx++) {
                                    byte[] topRow = rawMatrix[rowIdx];
                                    int nextCol;
                                    for (int colIdx = 0; colIdx < matrixCols - 1; colIdx = nextCol) {
                                        byte cellA = topRow[colIdx];
                                        nextCol = colIdx + 1;
                                        if (cellA == topRow[nextCol]) {
                                            byte[] bottomRow = rawMatrix[rowIdx + 1];
                                            if (cellA == bottomRow[colIdx] && cellA == bottomRow[nextCol]) {
                                                // Each 2x2 block of one colour adds 3. Overlapping
                                                // blocks all count, so a solid 3x3 area adds 4 × 3 =
                                                // 12.
                                                blockSize2by2++;
                                            }
                                        }
                                    }
                                }
                                int withBlocks = blockSize2by2 * 3 + basePenalty;
                                int finderCount = 0;
                                for (int yIter = 0; yIter < matrixRows; yIter++) {
                                    for (int xIter = 0; xIter < matrixCols; xIter++) {
                                        byte[] row1 = rawMatrix[yIter];
                                        int ahead6Pos = xIter + 6;
                                        // A dark-light-dark-dark-dark-light-dark run looks like a
                                        // finder pattern. It costs 40 when four light modules come
                                        // before it or after it. Rows here and columns below are
                                        // scanned separately.
                                        if (ahead6Pos < matrixCols && row1[xIter] == 1 && row1[xIter + 1] == 0 && row1[xIter + 2] == 1
                                                && row1[xIter + 3] == 1 && row1[xIter + 4] == 1 && row1[xIter + 5] == 0
                                                && row1[ahead6Pos] == 1) {
                                            boolean whiteBefore = false;
                                            int backScan = xIter - 4;
                                            if (backScan >= 0 && row1.length >= xIter) {
                                                whiteBefore = true;
                                                for (; backScan < xIter; backScan++) {
                                                    if (row1[backScan] == 1) {
                                                        whiteBefore = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!whiteBefore) {
                                                int trailingScan = xIter + 7;
                                                int trailingEnd = xIter + 11;
                                                boolean whiteAfter = false;
                                                if (trailingScan >= 0 && row1.length >= trailingEnd) {
                                                    whiteAfter = true;
                                                    for (; trailingScan < trailingEnd; trailingScan++) {
                                                        if (row1[trailingScan] == 1) {
                                                            whiteAfter = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (whiteAfter) {
                                                    finderCount++;
                                                }
                                            } else {
                                                finderCount++;
                                            }
                                        }
                                        int down6Pos = yIter + 6;
                                        if (down6Pos < matrixRows && rawMatrix[yIter][xIter] == 1 && rawMatrix[yIter + 1][xIter] == 0
                                                && rawMatrix[yIter + 2][xIter] == 1 && rawMatrix[yIter + 3][xIter] == 1
                                                && rawMatrix[yIter + 4][xIter] == 1 && rawMatrix[yIter + 5][xIter] == 0
                                                && rawMatrix[down6Pos][xIter] == 1) {
                                            boolean whiteAbove = false;
                                            int upperScan = yIter - 4;
                                            if (upperScan >= 0 && rawMatrix.length >= yIter) {
                                                whiteAbove = true;
                                                for (; upperScan < yIter; upperScan++) {
                                                    if (rawMatrix[upperScan][xIter] == 1) {
                                                        whiteAbove = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!whiteAbove) {
                                                int lowerScan = yIter + 7;
                                                int lowerEnd = yIter + 11;
                                                boolean whiteBelow = false;
                                                if (lowerScan >= 0 && rawMatrix.length >= lowerEnd) {
                                                    whiteBelow = true;
                                                    for (; lowerScan < lowerEnd; lowerScan++) {
                                                        if (rawMatrix[lowerScan][xIter] == 1) {
                                                            whiteBelow = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!whiteBelow) {
                                                    continue;
                                                }
                                            }
                                            finderCount++;
                                        }
                                    }
                                }
                                int withFinders = finderCount * 40 + withBlocks;
                                int darkCount = 0;
                                for (int darkRow = 0; darkRow < matrixRows; darkRow++) {
                                    byte[] darkLine = rawMatrix[darkRow];
                                    for (int darkCol = 0; darkCol < matrixCols; darkCol++) {
                                        if (darkLine[darkCol] == 1) {
                                            darkCount++;
                                        }
                                    }
                                }
                                int totalCells = matrixRows * matrixCols;
                                // The balance penalty is 10 for each whole 5% that the dark share
                                // is away from half, using integer division. For example, 441
                                // cells with 250 dark give |500 - 441| * 10 / 441 = 1, so 10.
                                int maskPenalty = Math.abs(darkCount * 2 - totalCells) * 10 / totalCells * 10 + withFinders;
                                // The strict comparison keeps the lowest-numbered mask on a tie.
                                if (maskPenalty < lowestPenalty) {
                                    lowestPenalty = maskPenalty;
                                    finalMaskNum = maskIter;
                                }
                            }
                        }
                        MatrixUtil.buildMatrix(resultBits, ecLevel, version, finalMaskNum, matrixData);

                        // Scale the matrix into a bit buffer with a quiet zone, centred in the target size.
                        int quadBorder = quietZone * 2;
                        int outerWidth = matrixCols + quadBorder;
                        int outerHeight = quadBorder + matrixRows;
                        int targetWidth = Math.max(qrSize, outerWidth);
                        int targetHeight = Math.max(qrSize, outerHeight);
                        // The scale is the largest whole number of pixels per module that fits the
                        // symbol plus margin. The padding centres only the modules, so the quiet
                        // zone comes from the leftover space. For example, 29 modules with margin
                        // 1 are 31 wide. At 246 px the scale is 7, the modules span 203 px, and
                        // they start 21 px in.
                        int moduleScale = Math.min(targetWidth / outerWidth, targetHeight / outerHeight);
                        int leftPadding = (targetWidth - matrixCols * moduleScale) / 2;
                        int topPadding = (targetHeight - matrixRows * moduleScale) / 2;
                        if (targetWidth < 1 || targetHeight < 1) {
                            throw new IllegalArgumentException("Both dimensions must be greater than 0");
                        }
                        // The buffer holds one bit per pixel and 32 pixels per int, with each row
                        // padded to whole words. Pixel x of row y is bit x & 31 of word y *
                        // wordsPerRow + x / 32.
                        int wordsPerRow = (targetWidth + 31) / 32;
                        int[] bitBuffer = new int[wordsPerRow * targetHeight];
                        int sy = 0;
                        int outerY = topPadding;
                        while (sy < matrixRows) {
                            int outerX = leftPadding;
                            int sx = 0;
                            while (sx < matrixCols) {
                                if (matrixData.get(sx, sy) == 1) {
                                    if (outerY < 0 || outerX < 0) {
                                        throw new IllegalArgumentException("Left and top must be nonnegative");
                                    }
                                    if (moduleScale < 1 || moduleScale < 1) {
                                        throw new IllegalArgumentException("Height and width must be at least 1");
                                    }
                                    int rightEdge = outerX + moduleScale;
                                    int bottomEdge = outerY + moduleScale;
                                    if (bottomEdge > targetHeight || rightEdge > targetWidth) {
                                        throw new IllegalArgumentException("The region must fit inside the matrix");
                                    }
                                    for (int rowWalk = outerY; rowWalk < bottomEdge; rowWalk++) {
                                        int rowBase = rowWalk * wordsPerRow;
                                        for (int colWalk = outerX; colWalk < rightEdge; colWalk++) {
                                            bitBuffer[colWalk / 32 + rowBase] |= 1 << (colWalk & 0x1f);
                                        }
                                    }
                                }
                                sx++;
                                outerX += moduleScale;
                            }
                            sy++;
                            outerY += moduleScale;
                        }
                        Bitmap renderedBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
                        for (int bitY = 0; bitY < qrSize; bitY++) {
                            for (int bitX = 0; bitX < qrSize; bitX++) {
                                renderedBitmap.setPixel(bitX, bitY,
                                        (bitBuffer[bitX / 32 + bitY * wordsPerRow] >>> (bitX & 0x1f) & 1) != 0 ? -16777216 : -1);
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
                        View statusView2 = act.createTruncatedText("等待手机确认授权…", 11.5f, AuthActivity.accentColor);
                        // The poll handlers find this status line again through this tag.
                        statusView2.setTag("oww-poll-status");
                        layout.addView(statusView2);
                        LinearLayout actionRow = new LinearLayout(act);
                        actionRow.setOrientation(LinearLayout.HORIZONTAL);
                        actionRow.setGravity(Gravity.CENTER);
                        View refreshBtn = act.createActionButton("刷新", false, new AuthScreenAction(act, 10));
                        refreshBtn.setContentDescription("刷新二维码");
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
                        // Polling starts only while the activity is resumed.
                        if (act.resumed) {
                            act.startQrPolling(interval);
                        }
                    }
                    Throwable exceptionOf = Result.exceptionOrNull(value);
                    if (exceptionOf != null) {
                        // On failure the status view passed as payload shows the error, and the
                        // page is not rebuilt.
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
        // The cast to T is unchecked and erased, so the original exception object is thrown as it
        // is, checked or not. No value is ever returned.
        throw (T) thrown;
    }
}

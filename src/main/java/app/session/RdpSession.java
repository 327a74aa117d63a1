/*
 * Drives one remote desktop session over a native handle: connect validates the profile, creates
 * the handle and runs argument parsing, secure-attention setup and connection start, while the
 * input methods send mouse, key and text events through the same handle. Every native call borrows
 * the handle with acquireHandle and returns it with releaseHandle, so close can run at any time
 * and the native free happens only after the last borrower has released it. Frame bitmap state is
 * guarded by bitmapLock, and status messages and certificate prompts are posted to the owning
 * RdpActivity's UI thread.
 */
package app.session;

import android.content.Context;
import android.graphics.Bitmap;

import app.menu.CertificateDialogTask;
import app.menu.ConnectionState;
import app.menu.StatusUpdateTask;
import app.model.ConnectionProfile;
import app.model.RenderMode;
import app.model.ShortcutDefinition;
import app.update.verify.UpdateHelper;

import callback.CertificateInfo;
import callback.SessionListener;

import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.nativebridge.RdpNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RdpSession implements SessionListener {
	public final ConnectionProfile profile;
	/**
	 * Though typed as SessionCallback, every use casts it to RdpActivity, so passing any other
	 * implementation fails with ClassCastException on first use.
	 */
	public final SessionCallback activity;
	public final Context appContext;
	public final AtomicBoolean closed;
	public final AtomicBoolean visible;
	public final AtomicBoolean connected;

	/**
	 * Zero means no live handle; it is set by connect and cleared by close, both under handleLock.
	 */
	public volatile long sessionHandle;
	/**
	 * refCount counts borrowed handles, deferredHandle keeps a closed handle until the count
	 * reaches zero, and freeScheduled ensures the native free is started at most once; all three
	 * are guarded by handleLock.
	 */
	public int refCount;
	public boolean freeScheduled;
	public long deferredHandle;
	public final Object handleLock;
	public Bitmap frameBitmap;
	public final Object bitmapLock;

	public RdpSession(Context context, ConnectionProfile connectionProfile, SessionCallback callback) {
		Intrinsics.checkNotNullParameter(connectionProfile, "profile");
		this.profile = connectionProfile;
		this.activity = callback;
		this.appContext = context.getApplicationContext();
		this.closed = new AtomicBoolean(false);
		this.visible = new AtomicBoolean(true);
		this.connected = new AtomicBoolean(false);
		this.handleLock = new Object();
		this.bitmapLock = new Object();
	}

	/**
	 * Borrows the handle, raising refCount, only while the session is open and, when
	 * expectedHandle is given, still the same handle connect created; each non-null return must be
	 * matched by one releaseHandle.
	 */
	public final Long acquireHandle(Long expectedHandle) {
		synchronized (handleLock) {
			long currentHandle = sessionHandle;
			if (!closed.get() && currentHandle != 0) {
				if (expectedHandle != null && currentHandle != expectedHandle) {
					return null;
				}
				refCount++;
				return Long.valueOf(currentHandle);
			}
			return null;
		}
	}

	public final void ensureBitmap(int width, int height) {
		if (!closed.get() && width > 0 && height > 0) {
			Bitmap bitmapNew = null;
			synchronized (bitmapLock) {
				if (closed.get()) {
					return;
				}
				Bitmap bitmapOld = this.frameBitmap;
				// A bitmap of the same size that has not been recycled is kept, so repeated frames
				// at a fixed size allocate nothing.
				if (bitmapOld != null && bitmapOld.getWidth() == width && bitmapOld.getHeight() == height && !bitmapOld.isRecycled()) {
					return;
				}
				if (bitmapOld != null) {
					bitmapOld.recycle();
				}

				bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				this.frameBitmap = bitmapNew;
			}
			// The activity is told the new size outside bitmapLock, and only while the session is
			// open and visible.
			if (!closed.get() && visible.get()) {
				((RdpActivity) activity).updateDesktopSize(width, height);
				return;
			}
		}
	}

	public final ArrayList buildArguments() {
		ConnectionProfile p = this.profile;
		// Host, port, user and resolution come from the profile; domain and password are appended
		// only when present, then the security mode argument if it has one, then the render
		// arguments.
		ArrayList arrayList = new ArrayList<>(Arrays.asList(new String[]{"RdpWatch", "/gdi:sw", "/v:" + p.host, "/port:" + p.port, "/u:" + p.username, "/size:" + p.desktopWidth + "x" + p.desktopHeight, "/bpp:32", "/kbd:unicode:on", "/clipboard", "/audio-mode:2", "/network:auto", "+compression", "-wallpaper", "-menu-anims", "-themes"}));
		arrayList.add("/sec:rdp:off");
		String domain = p.domain;
		if (!StringsKt.isBlank(domain)) {
			arrayList.add("/d:" + domain);
		}
		char[] password = p.password;
		if (password.length != 0) {
			arrayList.add("/p:".concat(new String(password)));
		}
		String securityArgument = p.securityMode.argument;
		if (securityArgument != null) {
			arrayList.add(securityArgument);
		}
		RenderMode renderMode = p.renderMode;
		boolean hasH264Support = RdpNative.hasH264Support();
		List renderArgs = null;
		// The cases follow RenderMode declaration order, so reordering that enum changes which
		// arguments each mode sends; ordinal 1 falls back to plain /gfx when the native library
		// reports no H.264 support.
		switch (renderMode.ordinal()) {

		case 0:
			renderArgs = UpdateHelper.listOfOne("/gfx");
			break;

		case 1:
			if (hasH264Support) {
				renderArgs = UpdateHelper.listOfOne("/gfx:avc420");
			} else {
				renderArgs = UpdateHelper.listOfOne("/gfx");
			}
			break;

		case 2:
			renderArgs = CollectionsKt.listOf("-gfx", "-rfx");
			break;

		case 3:
			renderArgs = CollectionsKt.listOf("-gfx", "/rfx");
			break;

		default:
			throw new NoWhenBranchMatchedException();
		}
		CollectionsKt.addAll(arrayList, renderArgs);
		return arrayList;
	}

	public final void close() {
		long handleToFree;
		// compareAndSet makes close run once; later calls, including the close calls inside
		// connect after a failure, return immediately.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		this.visible.set(false);
		synchronized (handleLock) {
			long currentHandle = this.sessionHandle;
			this.sessionHandle = 0L;
			handleToFree = 0;
			// If a borrower still holds the handle, it stays in deferredHandle and the last
			// releaseHandle frees it instead.
			if (currentHandle != 0) {
				this.deferredHandle = currentHandle;
				if (this.refCount == 0 && !this.freeScheduled) {
					this.freeScheduled = true;
					this.deferredHandle = 0L;
					handleToFree = currentHandle;
				}
			}
		}
		long handle = handleToFree;
		if (handleToFree != 0) {
			new Thread(new Runnable() {
				public final void run() {
					RdpNative.free(handle);
				}
			}, "rdp-watch-free").start();
		}
		synchronized (this.bitmapLock) {
			Bitmap bitmap = this.frameBitmap;
			if (bitmap != null) {
				bitmap.recycle();
			}
			this.frameBitmap = null;
		}
		this.profile.wipePassword();
	}

	public final void connect() {
		final long handle;
		boolean stored = false;
		Pair result = null;

		String validationError = profile.validate();
		if (validationError != null) {
			notifyError(validationError);
			return;
		}
		if (closed.get()) {
			return;
		}
		if (!RdpNative.isAvailable()) {
			notifyError("RDP 原生库不可用：" + RdpNative.loadError());
			return;
		}

		handle = RdpNative.create(this.appContext, this);
		if (handle == 0) {
			notifyError("无法创建 FreeRDP 会话");
			return;
		}

		// Only the first handle for an open session is stored; if close ran meanwhile or a handle
		// already exists, the fresh one is freed below and connect ends without an error message.
		synchronized (handleLock) {
			if (!closed.get() && sessionHandle == 0) {
				sessionHandle = handle;
				stored = true;
			}
		}

		if (!stored) {
			new Thread(new Runnable() {
				public final void run() {
					RdpNative.free(handle);
				}
			}, "rdp-watch-free").start();
			return;
		}

		ArrayList args;
		try {
			args = buildArguments();
		} catch (Exception e) {
			String errorMessage;
			String message = e.getMessage();
			if (message != null) {
				if (StringsKt.isBlank(message)) {
					message = null;
				}
				if (message != null) {
					errorMessage = message;
				} else {
					errorMessage = "RDP 连接参数生成失败";
				}
			} else {
				errorMessage = "RDP 连接参数生成失败";
			}
			notifyError(errorMessage);
			close();
			return;
		}

		// Passing the created handle makes acquireHandle fail if close has run since, in which
		// case result stays null and connect returns without reporting an error.
		Long acquired = acquireHandle(Long.valueOf(handle));
		if (acquired != null) {
			final long parseHandle = acquired;
			try {
				boolean parsed = RdpNative.parseArguments(parseHandle, (String[]) args.toArray(new String[0]));
				result = new Pair(parsed, (parsed ? "" : "RDP 连接参数无效，请检查客户端协议配置"));
			} finally {
				releaseHandle();
			}
		}
		if (result == null) {
			return;
		}
		if (!((Boolean) result.getFirst()).booleanValue()) {
			notifyError((String) result.getSecond());
			close();
			return;
		}
		Long acquiredForAttention = acquireHandle(Long.valueOf(handle));
		Boolean secureAttentionEnabled = null;
		if (acquiredForAttention != null) {
			long attentionHandle = acquiredForAttention;
			try {
				boolean enabled = RdpNative.enableSecureAttention(attentionHandle);
				secureAttentionEnabled = Boolean.valueOf(enabled);
			} finally {
				releaseHandle();
			}
		}
		if (secureAttentionEnabled != null) {
			if (secureAttentionEnabled.booleanValue()) {
				ConnectionProfile p = profile;
				notifyStatus("正在连接 " + p.host + ":" + p.port);
				// If this acquire fails, result still holds the successful parse outcome, so the
				// check below reports no error.
				Long acquiredForConnect = acquireHandle(Long.valueOf(handle));
				if (acquiredForConnect != null) {
					long connectHandle = acquiredForConnect;
					try {
						boolean started = RdpNative.connect(connectHandle);
						// A failed start reports the native last error, or a default message when
						// that is blank.
						String connectError = (started ? "" : RdpNative.lastError(connectHandle));
						if (!started && StringsKt.isBlank(connectError)) {
							connectError = "RDP 连接线程启动失败";
						}
						result = new Pair(Boolean.valueOf(started), connectError);
					} finally {
						releaseHandle();
					}
				}

				if (result != null && !((Boolean) result.getFirst()).booleanValue()) {
					Intrinsics.checkNotNullExpressionValue(result.getSecond(), "<get-second>(...)");
					notifyError((String) result.getSecond());
					close();
					return;
				}
			} else {
				notifyError("无法启用远程 Secure Attention");
				close();
				return;
			}
		}
	}

	public final void notifyError(String message) {
		if (!closed.get()) {
			RdpActivity rdpActivity = (RdpActivity) activity;
			// Messages are dropped unless the activity is alive, resumed, not finishing and
			// showing the session.
			if (!rdpActivity.destroyed && rdpActivity.resumed && !rdpActivity.finishing && rdpActivity.state == ConnectionState.SESSION) {
				rdpActivity.runOnUiThread(new StatusUpdateTask(rdpActivity, message, 0));
			}
		}
	}

	public final void notifyStatus(String message) {
		if (!closed.get()) {
			RdpActivity rdpActivity = (RdpActivity) activity;
			if (!rdpActivity.destroyed && rdpActivity.resumed && !rdpActivity.finishing && rdpActivity.state == ConnectionState.SESSION) {
				rdpActivity.runOnUiThread(new StatusUpdateTask(rdpActivity, message, 2));
			}
		}
	}

	public final int promptUser(CertificateInfo certificateInfo) {
		if (closed.get()) {
			return 0;
		}
		RdpActivity rdpActivity = (RdpActivity) activity;
		AtomicInteger atomicInteger = new AtomicInteger(0);
		CountDownLatch countDownLatch = new CountDownLatch(1);
		rdpActivity.runOnUiThread(new CertificateDialogTask(rdpActivity, countDownLatch, certificateInfo, atomicInteger));
		try {
			// Blocks the calling thread up to 120 seconds for the dialog to count down the latch;
			// a closed session, a timeout or an interruption all give 0, and interruption restores
			// the thread's interrupt flag.
			if (countDownLatch.await(120L, TimeUnit.SECONDS)) {
				return atomicInteger.get();
			}
			return 0;
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	public final void releaseHandle() {
		long handleToFree;
		synchronized (handleLock) {
			// refCount stops at zero, so an extra release leaves it at zero.
			if (this.refCount > 0) {
				this.refCount--;
			}
			handleToFree = 0;
			if (this.refCount == 0) {
				long pending = this.deferredHandle;
				if (pending != 0 && !this.freeScheduled) {
					this.freeScheduled = true;
					this.deferredHandle = 0L;
					handleToFree = pending;
				}
			}
		}
		long handle = handleToFree;
		if (handleToFree != 0) {
			new Thread(new Runnable() {
				public final void run() {
					RdpNative.free(handle);
				}
			}, "rdp-watch-free").start();
		}
	}

	public final void sendMouse(int pointerX, int pointerY, int flags) {
		Long acquired = acquireHandle(null);
		if (acquired != null) {
			final long handle = acquired;
			try {
				RdpNative.sendMouse(handle, pointerX, pointerY, flags);
			} finally {
				releaseHandle();
			}
		}
	}

	public final ShortcutSendResult sendShortcut(ShortcutDefinition shortcutDefinition) {
		List<Integer> virtualKeys;
		ShortcutSendResult result;
		Long acquired;
		long handle;
		boolean isSecureAttention;
		boolean sent;
		virtualKeys = shortcutDefinition.virtualKeys;

		acquired = acquireHandle(null);
		result = ShortcutSendResult.NOT_CONNECTED;

		if (acquired != null) {
			handle = acquired;
			try {
				// A live handle whose native session is not connected still reports NOT_CONNECTED;
				// the finally block releases the handle on this early return too.
				if (!RdpNative.isConnected(handle)) {
					return result;
				}
				// Combinations that UpdateHelper.isSpecialKeyCombo accepts go through
				// sendSecureAttention instead of being pressed as individual keys.
				isSecureAttention = UpdateHelper.isSpecialKeyCombo(virtualKeys);
				result = ShortcutSendResult.FAILED;
				if (!isSecureAttention) {
					sent = RdpNative.sendShortcut(handle, CollectionsKt.toIntArray(virtualKeys));
				} else {
					sent = RdpNative.sendSecureAttention(handle);
				}
				if (sent) {
					result = ShortcutSendResult.QUEUED;
				}
				return result;
			} finally {
				releaseHandle();
			}
		}
		return result;
	}

	public final void typeText(String text) {
		Intrinsics.checkNotNullParameter(text, "text");
		Long acquired = acquireHandle(null);
		if (acquired != null) {
			final long handle = acquired;
			try {
				// Each UTF-16 char is sent as a press then a release, so a character outside the
				// Basic Multilingual Plane goes out as two surrogate units.
				for (int i = 0; i < text.length(); i++) {
					char charAt = text.charAt(i);
					RdpNative.sendUnicode(handle, charAt, true);
					RdpNative.sendUnicode(handle, charAt, false);
				}
			} finally {
				releaseHandle();
			}
		}
	}

	public final void setVisible(boolean shown) {
		// Hiding is always recorded, but showing is ignored once the session is closed.
		if (!closed.get() || !shown) {
			this.visible.set(shown);
			Pair size = null;
			if (shown) {
				synchronized (bitmapLock) {
					Bitmap bitmap = this.frameBitmap;
					if (bitmap != null) {
						if (bitmap.isRecycled()) {
							bitmap = null;
						}
						if (bitmap != null) {
							size = new Pair(Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight()));
						}
					}
				}
				// On show, the size of the current unrecycled bitmap, if any, is read under
				// bitmapLock and passed to the activity.
				if (!closed.get() && this.visible.get() && size != null) {
					((RdpActivity) this.activity).updateDesktopSize(((Number) size.getFirst()).intValue(), ((Number) size.getSecond()).intValue());
				}
			}
		}
	}
}

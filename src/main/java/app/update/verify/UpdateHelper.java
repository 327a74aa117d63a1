package app.update.verify;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyvevel.rdpwatch.auth.NativeProtection;

import app.net.ApiClient;

import callback.ButtonLayoutState;

import app.auth.ui.ApiException;
import app.auth.ui.CloudPolicy;
import app.auth.ui.UserProfile;

import kotlin.collections.AbstractCollection;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

import app.ui.ClickAction;
import app.ui.UpdateMetadata;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import org.json.JSONObject;

import kotlin.reflect.KClass;

import kotlin.Result.Failure;

import app.keyboard.DragTouchListener;
import app.keyboard.HapticLongPressListener;
import widget.MenuLayoutListener;
import app.keyboard.UiFactory;

public abstract class UpdateHelper {
    public static long timestamp;
    public static Method reflectedMethod;
    /**
     * Volatile so a value written on one thread is seen by hasValidConsent on another. It is
     * compared with SystemClock.elapsedRealtime, so it must come from that clock.
     */
    public static volatile long consentCheckedAt;

    /**
     * Sized so expectedSize entries fit under the default 0.75 load factor. Example: 10 gives 10 /
     * 0.75 + 1 = 14. Negative sizes are returned unchanged, and from 2^30 up the result is
     * Integer.MAX_VALUE.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Reads to end of stream and leaves the reader open.
     */
    public static final String readText(BufferedReader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    /**
     * Math.round would silently turn NaN into 0, so NaN is rejected. Infinities clamp to the int
     * limits.
     */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /**
     * Keeps first-occurrence order and collapses duplicates. Zero elements give the shared empty
     * set and one gives an immutable singleton; larger inputs give a mutable LinkedHashSet.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return EmptySet.INSTANCE;
        }
        if (length == 1) {
            return Collections.singleton(elements[0]);
        }
        LinkedHashSet set = new LinkedHashSet<>(mapCapacity(elements.length));
        for (Object element : elements) {
            set.add(element);
        }
        return set;
    }

    /**
     * Produces 64 uppercase hex characters. It is not directly comparable with the lowercase
     * output of verifyFileDigest.
     */
    public static String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1)));
        }
        return builder.toString();
    }

    /**
     * End is exclusive, so until(0, 5) covers 0 to 4. An end of Integer.MIN_VALUE would underflow
     * end - 1, so it gives the empty range.
     */
    public static IntRange until(int start, int end) {
        if (end <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, end - 1);
    }

    public static File verifiedApkFile(Context context, UpdateMetadata metadata) {
        return new File(new File(context.getFilesDir(), "verified-update"), metadata.sha256 + ".apk");
    }

    /**
     * Copies the download into private storage under a temporary name, checks it, then renames it
     * to the digest-named path. The verified path therefore only receives a file that passed every
     * check.
     */
    public static void prepareVerifiedUpdate(Context context, UpdateMetadata metadata)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        File downloadedFile = downloadedApkFile(context, metadata);
        File verifiedFile = verifiedApkFile(context, metadata);
        // An existing verified copy is reused only if it passes again. A failing one is deleted
        // and the error is rethrown without recopying, so the next call starts from the download.
        if (verifiedFile.isFile()) {
            try {
                verifyApk(context, metadata, verifiedFile);
                return;
            } catch (Exception e) {
                verifiedFile.delete();
                throw e;
            }
        }
        if (!verifiedFile.getParentFile().isDirectory() && !verifiedFile.getParentFile().mkdirs()) {
            throw new IOException("无法创建校验目录");
        }
        // The temporary file sits in the target directory, so renameTo moves it within one
        // directory.
        File tempFile = File.createTempFile("update-", ".apk", verifiedFile.getParentFile());
        try {
            copyAndVerify(downloadedFile, tempFile, metadata.fileSize, metadata.sha256);
            verifyApk(context, metadata, tempFile);
            // renameTo is not relied on to replace an existing file, so the old copy is removed
            // first.
            if (verifiedFile.exists() && !verifiedFile.delete()) {
                throw new IOException("无法替换旧校验包");
            }
            if (!tempFile.renameTo(verifiedFile)) {
                throw new IOException("无法保存校验包");
            }
            // Checked once more at its final path.
            verifyApk(context, metadata, verifiedFile);
        } finally {
            // After a successful rename this path no longer exists, so this only removes a partial
            // or rejected copy.
            tempFile.delete();
        }
    }

    /**
     * Accepts the file only when all of these hold: size and SHA-256 match the metadata, the
     * archive parses, and package and version names equal the metadata. Its version code must also
     * be strictly higher than the installed one, the device must meet its minSdkVersion, and its
     * signers must be the installed ones. Every failed check ends in the same IOException.
     */
    public static void verifyApk(Context context, UpdateMetadata metadata, File file)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The digest is checked before the package manager parses the archive.
        verifyFileDigest(file, metadata.fileSize, metadata.sha256);
        PackageManager packageManager = context.getPackageManager();
        int sdkInt = Build.VERSION.SDK_INT;
        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
        int flags = sdkInt >= 28 ? 134217728 : 64;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        // Strictly greater, so the same version or a downgrade is refused.
        if (archiveInfo != null && metadata.packageName.equals(archiveInfo.packageName)
                && metadata.version.equals(archiveInfo.versionName)
                && (sdkInt >= 28 ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode)
                > (sdkInt >= 28 ? installedInfo.getLongVersionCode() : installedInfo.versionCode)) {
            ApplicationInfo applicationInfo = archiveInfo.applicationInfo;
            if (applicationInfo != null && applicationInfo.minSdkVersion <= sdkInt) {
                Signature[] installedSigners;
                // Falls back to the legacy signatures field when signingInfo is absent.
                if (sdkInt >= 28 && installedInfo.signingInfo != null) {
                    installedSigners = installedInfo.signingInfo.getApkContentsSigners();
                } else {
                    installedSigners = installedInfo.signatures;
                }
                Signature[] archiveSigners;
                if (sdkInt >= 28 && archiveInfo.signingInfo != null) {
                    archiveSigners = archiveInfo.signingInfo.getApkContentsSigners();
                } else {
                    archiveSigners = archiveInfo.signatures;
                }
                // An empty installed signer list never matches. Equal length plus every installed
                // signer found in the archive list means the same set when neither list repeats a
                // signer.
                if (installedSigners != null && archiveSigners != null && installedSigners.length != 0
                        && installedSigners.length == archiveSigners.length) {
                    boolean allSignersMatch = true;
                    for (Signature signature : installedSigners) {
                        if (!Arrays.asList(archiveSigners).contains(signature)) {
                            allSignersMatch = false;
                            break;
                        }
                    }
                    if (allSignersMatch) {
                        return;
                    }
                }
            }
        }
        throw new IOException("更新包包名、版本、系统要求或发布签名不匹配，已阻止安装");
    }

    /**
     * Size is compared first, so a truncated or oversized file is rejected without hashing. The
     * expected hash must be 64 lowercase hex characters, because the comparison is case-sensitive.
     */
    public static void verifyFileDigest(File file, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        if (file.length() != expectedSize) {
            throw new IOException("更新包大小不符，请重新下载");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                // Checked per 64 KiB chunk so an interrupted thread stops hashing a large file
                // early.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("校验已取消");
                }
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            // Lowercase, unlike sha256Hex, which produces uppercase.
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!builder.toString().equals(expectedSha256)) {
            throw new IOException("更新包 SHA-256 校验失败，请重新下载");
        }
    }

    /**
     * Prints a placeholder for the collection itself, so a collection that contains itself doesn't
     * recurse forever. The capacity is only a starting size.
     */
    public static final String arrayRangeToString(Object[] array, int offset, int length, AbstractCollection collection) {
        StringBuilder builder = new StringBuilder(length * 3 + 2);
        builder.append("[");
        for (int index = 0; index < length; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            Object element = array[offset + index];
            if (element == collection) {
                builder.append("(this Collection)");
            } else {
                builder.append(element);
            }
        }
        return builder.append("]").toString();
    }

    /**
     * All four conditions must hold. The stored policy value equals the expected one, and a check
     * was recorded (0 means never). That check happened less than 90 seconds ago on the
     * elapsedRealtime clock, and an account is present.
     */
    public static boolean hasValidConsent(Context context) {
        return Intrinsics.areEqual(context.getSharedPreferences("store_consent", 0).getString("policy", ""), "2026-10-06")
                && consentCheckedAt > 0L
                && SystemClock.elapsedRealtime() - consentCheckedAt < 90000L
                && new ApiClient(context).getSession() != null;
    }

    public static void addFloatingMenuButton(FrameLayout layout, Function0 onClick, Function0 onLongClick,
            float initialX, float initialY, ButtonLayoutState state) {
        Context context = layout.getContext();
        ImageButton button = UiFactory.createIconButton(android.R.drawable.ic_menu_more, context, "操作菜单");
        button.setBackground(UiFactory.roundedBackground(-14538446, 19, context, -11684353));
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(UiFactory.dp(context, 10), UiFactory.dp(context, 10), UiFactory.dp(context, 10),
                UiFactory.dp(context, 10));
        button.setElevation(UiFactory.dp(context, 8));
        button.setTooltipText("点击打开操作菜单，长按切换触控模式，拖动调整位置");
        button.setOnClickListener(new ClickAction(onClick));
        button.setOnLongClickListener(new HapticLongPressListener(onLongClick, button));
        // These holders are shared by the touch listener, the layout listener and the posted call,
        // so dragging and layout see the same state.
        Ref.BooleanRef positioned = new Ref.BooleanRef();
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Ref.FloatRef downRawX = new Ref.FloatRef();
        Ref.FloatRef downRawY = new Ref.FloatRef();
        Ref.FloatRef startX = new Ref.FloatRef();
        Ref.FloatRef startY = new Ref.FloatRef();
        Ref.BooleanRef dragging = new Ref.BooleanRef();
        button.setOnTouchListener(new DragTouchListener(downRawX, downRawY, startX, startY, dragging, touchSlop, layout,
                button, context, positioned, initialX, initialY, state));
        layout.addView(button, new FrameLayout.LayoutParams(UiFactory.dp(context, 38), UiFactory.dp(context, 38), Gravity.TOP | Gravity.START));

        layout.addOnLayoutChangeListener(new MenuLayoutListener(layout, button, context, positioned, initialX, initialY, state));
        // Posted so the first placement runs after the views are measured.
        layout.post(() -> positionMenuButton(layout, button, context, positioned, initialX, initialY, state));
    }

    /**
     * Does nothing until both layout and button have a size. It is therefore also posted and run
     * again on layout changes.
     */
    public static final void positionMenuButton(FrameLayout layout, ImageButton button, Context context,
            Ref.BooleanRef positioned, float initialX, float initialY, ButtonLayoutState state) {
        if (layout.getWidth() > 0 && layout.getHeight() > 0 && button.getWidth() > 0 && button.getHeight() > 0) {
            // Example: density 2 gives an 8 px margin. A 1000 px wide layout with a 100 px button
            // then allows x from 8 to 892.
            float margin = (int) (4 * context.getResources().getDisplayMetrics().density);
            float maxX = layout.getWidth() - button.getWidth() - margin;
            // Raised to the margin when the layout is too small for the button, so the clamp range
            // is never empty and clampFloat does not throw.
            if (maxX < margin) {
                maxX = margin;
            }
            float maxY = layout.getHeight() - button.getHeight() - margin;
            if (maxY < margin) {
                maxY = margin;
            }
            // initialX and initialY are fractions of the layout size; NaN means centred
            // horizontally and 12 dp above the bottom. They apply only the first time, and later
            // calls just re-clamp the current position.
            if (!positioned.element) {
                button.setX(Float.isNaN(initialX)
                        ? (layout.getWidth() - button.getWidth()) / 2.0F : initialX * layout.getWidth());
                button.setY(Float.isNaN(initialY)
                        ? layout.getHeight() - button.getHeight()
                        - (int) (12 * context.getResources().getDisplayMetrics().density) : layout.getHeight() * initialY);
            }
            button.setX(clampFloat(button.getX(), margin, maxX));
            button.setY(clampFloat(button.getY(), margin, maxY));
            positioned.element = true;
            // Saved as fractions of the layout size so the position carries over when the size
            // changes.
            state.savePosition(button.getX() / layout.getWidth(), button.getY() / layout.getHeight());
        }
    }

    /**
     * Accepts 2 to 36 inclusive.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Out-of-bounds indexes are reported before an inverted range. For example, fromIndex -1 with
     * toIndex -2 gives IndexOutOfBoundsException.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Cancels any recorded system download, deletes both the downloaded and verified files, and
     * clears the stored id and metadata. A failing remove is ignored so the file and preference
     * cleanup still runs.
     */
    public static void clearUpdateDownload(Context context, UpdateMetadata metadata) {
        // -1 marks that no download is recorded.
        long downloadId = context.getSharedPreferences("official_app_update", 0).getLong("download_id", -1L);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
        if (downloadId >= 0L && downloadManager != null) {
            try {
                downloadManager.remove(downloadId);
            } catch (RuntimeException ignored) {
            }
        }
        downloadedApkFile(context, metadata).delete();
        verifiedApkFile(context, metadata).delete();
        context.getSharedPreferences("official_app_update", 0).edit().remove("download_id").remove("metadata").apply();
    }

    /**
     * With no cause, a close failure propagates. With a cause, a close failure is attached to it
     * as suppressed and not thrown, and a throwable is never added to itself.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            if (cause != closeException) {
                cause.addSuppressed(closeException);
            }
        }
    }

    /**
     * A NaN value fails both comparisons and is returned unchanged.
     */
    public static float clampFloat(float value, float minimum, float maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                    + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    public static int clampInt(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                    + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    /**
     * Drops any suffix after '-' and then after '+', splits on dots, and turns unparsable parts
     * into 0. The result is padded to at least four parts, and longer versions keep all their
     * parts. Example: "2.1-beta+7" gives [2, 1, 0, 0].
     */
    public static final List parseVersion(String version) {
        String trimmed = StringsKt.trim(version).toString();
        String release = StringsKt.substringBefore(trimmed, '-', trimmed);
        String core = StringsKt.substringBefore(release, '+', release);
        String delimiter = ".";
        int index = StringsKt.indexOf(core, delimiter, 0, false);
        List parts;
        if (index != -1) {
            ArrayList split = new ArrayList<>(10);
            parts = split;
            int start = 0;
            do {
                split.add(core.subSequence(start, index).toString());
                start = delimiter.length() + index;
                index = StringsKt.indexOf(core, delimiter, start, false);
            } while (index != -1);
            split.add(core.subSequence(start, core.length()).toString());
        } else {
            parts = listOfOne(core);
        }
        ArrayList numbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (Object part : parts) {
            Integer parsed = StringsKt.toIntOrNull((String) part);
            int number;
            if (parsed == null || (number = parsed) < 0) {
                number = 0;
            }
            numbers.add(Integer.valueOf(number));
        }
        int padding = 4 - numbers.size();
        if (padding < 0) {
            padding = 0;
        }
        ArrayList zeros = new ArrayList<>(padding);
        for (int i = 0; i < padding; i++) {
            zeros.add(Integer.valueOf(0));
        }
        return CollectionsKt.plus(numbers, zeros);
    }

    /**
     * On any failure the target is deleted before the error is rethrown, so a partial copy is
     * never left behind.
     */
    public static void copyAndVerify(File source, File target, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        if (!source.isFile() || source.length() != expectedSize) {
            throw new IOException("更新包大小不符，请重新下载");
        }
        try {
            try (FileInputStream input = new FileInputStream(source);
                    FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("校验已取消");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Flushed and synced before hashing, so the digest covers what reached the device.
                output.getFD().sync();
            }
            // The copy is hashed, not the source, so the check covers the bytes actually written.
            verifyFileDigest(target, expectedSize, expectedSha256);
        } catch (Throwable e) {
            target.delete();
            throw e;
        }
    }

    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Falls back to internal storage when external storage isn't available. The file is named by
     * the expected hash, so metadata with a different hash uses a different file.
     */
    public static File downloadedApkFile(Context context, UpdateMetadata metadata) {
        File externalFilesDir = context.getExternalFilesDir(null);
        return new File(new File(externalFilesDir == null ? context.getFilesDir() : externalFilesDir,
                "official-updates"), metadata.sha256 + ".apk");
    }

    /**
     * The current version is fixed at 2.0.0. Only when it is below the policy's minimum does this
     * return a copy with allowed false, reason update_required and updateRequired set. A blank
     * minimum, or an equal or higher current version, returns the policy unchanged.
     */
    public static CloudPolicy applyMinimumVersion(CloudPolicy policy) {
        String minimumVersion = policy.minimumVersion;
        if (!StringsKt.isBlank(minimumVersion)) {
            int comparison = 0;
            Integer zero = 0;
            List current = parseVersion("2.0.0");
            List minimum = parseVersion(minimumVersion);
            // Only the sign of the native result is used. A null result means it gave no answer,
            // and the part-wise loop below decides.
            Number nativeResult = NativeProtection.INSTANCE.compareVersions(CollectionsKt.toIntArray(current),
                    CollectionsKt.toIntArray(minimum));
            if (nativeResult == null) {
                // Compare part by part, missing parts count as zero
                int max = Math.max(current.size(), minimum.size());
                for (int index = 0; index < max; index++) {
                    int currentPart = ((Number) (index < current.size() ? current.get(index) : zero)).intValue();
                    int minimumPart = ((Number) (index < minimum.size() ? minimum.get(index) : zero)).intValue();
                    int result = Integer.compare(currentPart, minimumPart);
                    if (result != 0) {
                        comparison = result;
                        break;
                    }
                }
            } else {
                comparison = nativeResult.intValue();
            }
            if (comparison < 0) {
                String message = policy.message;
                // The server message is kept unless blank.
                String resultMessage = StringsKt.isBlank(message)
                        ? "当前版本低于最低可用版本，请更新后继续使用。"
                        : message;
                return new CloudPolicy(false, "update_required", policy.status, policy.clientVersion, minimumVersion,
                        policy.latestVersion, policy.updateAvailable, true, policy.updatePolicy, policy.updateUrl,
                        policy.releaseNotes, resultMessage);
            }
        }
        return policy;
    }

    /**
     * Returns the sorted, de-duplicated uppercase SHA-256 hashes of this app's signing
     * certificates. Returns an empty list when no signer can be read or any step throws.
     */
    public static List signingCertificateHashes(Context context, boolean includeHistory) {
        EmptyList empty = EmptyList.INSTANCE;
        Object result;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            Iterable signatures = null;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName, 134217728).signingInfo;
                if (signingInfo == null) {
                    return empty;
                }
                Signature[] signers;
                // History is read only with a single signer. With several signers the current
                // content signers are used, even when history is requested.
                if (includeHistory && !signingInfo.hasMultipleSigners()) {
                    signers = signingInfo.getSigningCertificateHistory();
                } else {
                    signers = signingInfo.getApkContentsSigners();
                }
                if (signers != null) {
                    signatures = ArraysKt.asList(signers);
                }
            } else {
                Signature[] signers = packageManager.getPackageInfo(packageName, 64).signatures;
                if (signers != null) {
                    signatures = ArraysKt.asList(signers);
                }
            }
            if (signatures == null) {
                signatures = empty;
            }
            ArrayList hashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(signatures, 10));
            for (Signature signature : (Iterable<Signature>) signatures) {
                hashes.add(sha256Hex(signature.toByteArray()));
            }
            ArrayList validHashes = new ArrayList<>();
            for (Object hash : hashes) {
                if (((String) hash).length() == 64) {
                    validHashes.add(hash);
                }
            }
            // Duplicates are dropped and more than one hash is sorted, so the result order doesn't
            // depend on the platform's order.
            Collection unique = CollectionsKt.toSet(validHashes);
            if (unique.size() <= 1) {
                result = CollectionsKt.toList(unique);
            } else {
                Comparable[] sorted = (Comparable[]) unique.toArray(new Comparable[0]);
                if (sorted.length > 1) {
                    Arrays.sort(sorted);
                }
                result = ArraysKt.toList(sorted);
            }
        } catch (Throwable e) {
            result = new Failure(e);
        }
        return (List) (!(result instanceof Failure) ? result : empty);
    }

    /**
     * Maps API errors to a policy. Returns null for other throwables, for other codes, or when
     * details or its policy object is missing.
     */
    public static CloudPolicy policyFromError(Throwable error) {
        ApiException apiException;
        if (error instanceof ApiException) {
            apiException = (ApiException) error;
        } else {
            apiException = null;
        }
        if (apiException != null) {
            String code = apiException.code;
            if (Intrinsics.areEqual(code, "app_signature_invalid")) {
                // Signature and seal failures produce fixed blocked policies with no update path,
                // whatever else the server sent.
                return new CloudPolicy(false, "app_signature_invalid", "blocked", "2.0.0", "", "", false, false, "none",
                        "", "", "当前安装包的发布签名不合法，应用将退出。");
            }
            if (Intrinsics.areEqual(code, "app_seal_invalid")) {
                return new CloudPolicy(false, "app_seal_invalid", "blocked", "2.0.0", "", "", false, false, "none", "",
                        "", "当前安装包保护校验失败，应用将退出。");
            }
            if (setOf(new String[]{"app_update_required", "app_maintenance", "app_disabled"}).contains(code)) {
                JSONObject details = apiException.payload;
                if (details != null) {
                    JSONObject policyObject = details.optJSONObject("policy");
                    if (policyObject != null) {
                        // Server-sent policies still pass through the local minimum-version check.
                        return applyMinimumVersion(parsePolicy(policyObject));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Missing keys become "" or false, so an absent allowed field reads as not allowed.
     */
    public static CloudPolicy parsePolicy(JSONObject object) {
        boolean allowed = object.optBoolean("allowed");
        String reason = object.optString("reason");
        String status = object.optString("status");
        String clientVersion = object.optString("client_version");
        String minimumVersion = object.optString("minimum_version");
        String latestVersion = object.optString("latest_version");
        boolean updateAvailable = object.optBoolean("update_available");
        boolean updateRequired = object.optBoolean("update_required");
        String updatePolicy = object.optString("update_policy");
        String updateUrl = object.optString("update_url");
        String releaseNotes = object.optString("release_notes");
        String message = object.optString("message");
        return new CloudPolicy(allowed, reason, status, clientVersion, minimumVersion, latestVersion, updateAvailable,
                updateRequired, updatePolicy, updateUrl, releaseNotes, message);
    }

    /**
     * Missing keys become 0, "" or false. The literal "null" counts as absent for avatar and
     * email, since optString returns it for JSON null. The name falls back to username when the
     * display name is blank.
     */
    public static UserProfile parseUser(JSONObject object) {
        long userId = object.optLong("user_id");
        String username = object.optString("username");
        String displayName = object.optString("display_name");
        String name = StringsKt.isBlank(displayName) ? object.optString("username") : displayName;
        String avatarUrl = object.optString("avatar_url");
        String avatar = StringsKt.isBlank(avatarUrl) || avatarUrl.equals("null") ? null : avatarUrl;
        String emailMasked = object.optString("email_masked");
        String email = !StringsKt.isBlank(emailMasked) && !emailMasked.equals("null") ? emailMasked : null;
        boolean emailVerified = object.optBoolean("email_verified");
        return new UserProfile(userId, username, name, avatar, email, emailVerified);
    }

    /**
     * Boxes primitive classes and returns other classes as they are. Only ClassReference instances
     * are accepted; anything else fails the cast.
     */
    public static final Class javaObjectType(KClass kClass) {
        Class jClass = ((ClassReference) kClass).getJClass();
        if (jClass.isPrimitive()) {
            switch (jClass.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return jClass;
    }

    /**
     * Returns the last value reached from start, stepping toward end without passing it. Java's %
     * keeps the dividend's sign, so remainders are shifted into 0..step-1 first. Examples: (0, 10,
     * 3) gives 9 and (10, 0, -3) gives 1. An empty progression returns end.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                int endPositive = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int difference = (endPositive - (startMod < 0 ? startMod + step : startMod)) % step;
                return end - (difference < 0 ? difference + step : difference);
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (start > end) {
                int absStep = -step;
                int startMod = start % absStep;
                int startPositive = startMod < 0 ? startMod + absStep : startMod;
                int endMod = end % absStep;
                int difference = (startPositive - (endMod < 0 ? endMod + absStep : endMod)) % absStep;
                return (difference < 0 ? difference + absStep : difference) + end;
            }
        }
        return end;
    }

    // Virtual key codes: 46 Delete, 17/162/163 Ctrl, 18/164/165 Alt
    public static boolean isSpecialKeyCombo(List keys) {
        // Needs exactly three keys: Delete, any Ctrl variant and any Alt variant. Keys must be
        // boxed Integers for contains(46) to match.
        if (keys.size() == 3 && keys.contains(46)) {
            Set ctrlKeys = setOf(new Integer[]{17, 162, 163});
            Set altKeys = setOf(new Integer[]{18, 164, 165});
            boolean hasCtrl = false;
            for (Object key : keys) {
                if (ctrlKeys.contains(((Number) key).intValue())) {
                    hasCtrl = true;
                    break;
                }
            }
            if (!hasCtrl) {
                return false;
            }
            for (Object key : keys) {
                if (altKeys.contains(((Number) key).intValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List listOfOne(Object element) {
        return Collections.singletonList(element);
    }
}

/*
 * Stand-in for the FreeRDP 3 client and its JNI glue (librdpwatch-jni.so), which can't be had here:
 * a plain remote desktop in memory. It reads the arguments RdpSession builds, and on connect runs a
 * thread that calls RdpNative back in FreeRDP's order (pre-connect, certificate check, authenticate,
 * settings, success, graphics). The desktop it draws comes from the arguments; input shows on it
 * (a mark where the pointer pressed, a block per typed character), and each change is sent as a
 * dirty rectangle. Typing "logoff" and Enter ends the session from the remote side, as Windows does.
 * Accepted certificates are kept in <files dir>/freerdp/known_hosts3.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DESKTOP 0xFF1D5C8Au
#define TASKBAR 0xFF202020u
#define WINDOW 0xFFF0F0F0u
#define TITLE 0xFF2B579Au
#define MARK 0xFFE81123u

typedef struct {
    JavaVM *vm;
    jclass cls;
    char known_hosts[512];
    char host[256];
    char user[128];
    int port, width, height, has_password;
    uint32_t *fb;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int started, stop, connected;
    int dirty, dx0, dy0, dx1, dy1;
    int caret_x, caret_y;
    char line[64];
    int line_len;
    char *clipboard;
    char error[256];
} session_t;

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static session_t *S(jlong handle) { return (session_t *) (intptr_t) handle; }

/* ---- drawing (caller holds the lock) ---- */

static void fill(session_t *s, int x, int y, int w, int h, uint32_t color) {
    for (int row = y < 0 ? 0 : y; row < y + h && row < s->height; row++)
        for (int col = x < 0 ? 0 : x; col < x + w && col < s->width; col++)
            s->fb[row * s->width + col] = color;
}

static void touch(session_t *s, int x, int y, int w, int h) {
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    if (x + w > s->width) w = s->width - x;
    if (y + h > s->height) h = s->height - y;
    if (w <= 0 || h <= 0) return;
    if (!s->dirty) { s->dx0 = x; s->dy0 = y; s->dx1 = x + w; s->dy1 = y + h; }
    else {
        if (x < s->dx0) s->dx0 = x;
        if (y < s->dy0) s->dy0 = y;
        if (x + w > s->dx1) s->dx1 = x + w;
        if (y + h > s->dy1) s->dy1 = y + h;
    }
    s->dirty = 1;
    pthread_cond_signal(&s->cond);
}

/* The desktop of the requested size: background, a window with a title bar, a taskbar. */
static void paint_desktop(session_t *s) {
    fill(s, 0, 0, s->width, s->height, DESKTOP);
    fill(s, s->width / 8, s->height / 8, s->width * 3 / 4, s->height * 5 / 8, WINDOW);
    fill(s, s->width / 8, s->height / 8, s->width * 3 / 4, 24, TITLE);
    fill(s, 0, s->height - 40, s->width, 40, TASKBAR);
    s->caret_x = s->width / 8 + 12;
    s->caret_y = s->height / 8 + 36;
}

/* Typed text goes into the window: one block per character, a new line on Enter. */
static void type_char(session_t *s, int c) {
    int left = s->width / 8 + 12, right = s->width / 8 + s->width * 3 / 4 - 12;
    if (c == '\r' || c == '\n') {
        s->caret_x = left;
        s->caret_y += 16;
        return;
    }
    if (c == 8) {
        if (s->caret_x > left) {
            s->caret_x -= 8;
            fill(s, s->caret_x, s->caret_y, 6, 12, WINDOW);
            touch(s, s->caret_x, s->caret_y, 6, 12);
        }
        return;
    }
    uint32_t color = 0xFF000000u | ((uint32_t) c * 2654435761u >> 8);
    fill(s, s->caret_x, s->caret_y, 6, 12, color);
    touch(s, s->caret_x, s->caret_y, 6, 12);
    s->caret_x += 8;
    if (s->caret_x > right) { s->caret_x = left; s->caret_y += 16; }
}

/* ---- calls into Java (never with the lock held) ---- */

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void call_v(JNIEnv *env, session_t *s, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, s->cls, name, "(J)V");
    (*env)->CallStaticVoidMethod(env, s->cls, m, (jlong) (intptr_t) s);
    check(env);
}

static void call_size(JNIEnv *env, session_t *s, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, s->cls, name, "(JIII)V");
    (*env)->CallStaticVoidMethod(env, s->cls, m, (jlong) (intptr_t) s, s->width, s->height, 32);
    check(env);
}

static void call_update(JNIEnv *env, session_t *s, int x, int y, int w, int h) {
    jmethodID m = (*env)->GetStaticMethodID(env, s->cls, "OnGraphicsUpdate", "(JIIII)V");
    (*env)->CallStaticVoidMethod(env, s->cls, m, (jlong) (intptr_t) s, x, y, w, h);
    check(env);
}

/* The certificate of host:port: fixed per server, and what was accepted before, if anything. */
static void fingerprint(session_t *s, char *out) {
    uint32_t h = 2166136261u;
    for (const char *p = s->host; *p; p++) h = (h ^ (uint8_t) *p) * 16777619u;
    h = (h ^ (uint32_t) s->port) * 16777619u;
    uint32_t g = h * 2654435761u;
    sprintf(out, "%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X", h >> 24, (h >> 16) & 255, (h >> 8) & 255, h & 255,
            g >> 24, (g >> 16) & 255, (g >> 8) & 255, g & 255);
}

static int known_fingerprint(session_t *s, char *out) {
    FILE *f = fopen(s->known_hosts, "r");
    char host[256], fp[64];
    int port, found = 0;
    if (!f) return 0;
    while (fscanf(f, "%255s %d %63s", host, &port, fp) == 3)
        if (!strcmp(host, s->host) && port == s->port) { strcpy(out, fp); found = 1; }
    fclose(f);
    return found;
}

static void remember(session_t *s, const char *fp) {
    FILE *f = fopen(s->known_hosts, "a");
    if (f) { fprintf(f, "%s %d %s\n", s->host, s->port, fp); fclose(f); }
}

static int verify_certificate(JNIEnv *env, session_t *s) {
    char fp[64], old[64];
    fingerprint(s, fp);
    int known = known_fingerprint(s, old);
    if (known && !strcmp(old, fp)) return 1;
    jstring host = (*env)->NewStringUTF(env, s->host), fpj = (*env)->NewStringUTF(env, fp);
    jstring subject = (*env)->NewStringUTF(env, "CN=stand-in"), issuer = (*env)->NewStringUTF(env, "CN=stand-in RDP CA");
    jint answer;
    if (known) {
        jmethodID m = (*env)->GetStaticMethodID(env, s->cls, "OnVerifyChangedCertificateEx",
                "(JLjava/lang/String;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)I");
        jstring oldj = (*env)->NewStringUTF(env, old);
        answer = (*env)->CallStaticIntMethod(env, s->cls, m, (jlong) (intptr_t) s, host, (jlong) s->port, host, subject,
                issuer, fpj, subject, issuer, oldj, (jlong) 0);
    } else {
        jmethodID m = (*env)->GetStaticMethodID(env, s->cls, "OnVerifyCertificateEx",
                "(JLjava/lang/String;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)I");
        answer = (*env)->CallStaticIntMethod(env, s->cls, m, (jlong) (intptr_t) s, host, (jlong) s->port, host, subject,
                issuer, fpj, (jlong) 0);
    }
    check(env);
    if (answer == 1) remember(s, fp);
    return answer != 0;
}

static void *run(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    (*s->vm)->AttachCurrentThread(s->vm, (void **) &env, NULL);
    int failed = 0;
    call_v(env, s, "OnPreConnect");
    if (s->stop) goto end;
    if (!verify_certificate(env, s)) {
        snprintf(s->error, sizeof s->error, "服务器证书未被接受，连接已取消");
        failed = 1;
        goto end;
    }
    if (s->stop) goto end;
    if (!s->has_password) {
        jclass sb = (*env)->FindClass(env, "java/lang/StringBuilder");
        jmethodID ctor = (*env)->GetMethodID(env, sb, "<init>", "()V");
        jmethodID m = (*env)->GetStaticMethodID(env, s->cls, "OnAuthenticate",
                "(JLjava/lang/StringBuilder;Ljava/lang/StringBuilder;Ljava/lang/StringBuilder;)Z");
        jboolean ok = (*env)->CallStaticBooleanMethod(env, s->cls, m, (jlong) (intptr_t) s, (*env)->NewObject(env, sb, ctor),
                (*env)->NewObject(env, sb, ctor), (*env)->NewObject(env, sb, ctor));
        check(env);
        if (!ok) {
            snprintf(s->error, sizeof s->error, "远程桌面需要用户名和密码");
            failed = 1;
            goto end;
        }
    }
    pthread_mutex_lock(&s->lock);
    s->fb = calloc((size_t) s->width * s->height, sizeof(uint32_t));
    paint_desktop(s);
    s->dirty = 0;
    pthread_mutex_unlock(&s->lock);
    call_size(env, s, "OnSettingsChanged");
    s->connected = 1;
    call_v(env, s, "OnConnectionSuccess");
    call_update(env, s, 0, 0, s->width, s->height);
    for (;;) {
        pthread_mutex_lock(&s->lock);
        while (!s->stop && !s->dirty && !s->clipboard) pthread_cond_wait(&s->cond, &s->lock);
        int stop = s->stop, dirty = s->dirty, x = s->dx0, y = s->dy0, w = s->dx1 - s->dx0, h = s->dy1 - s->dy0;
        char *clip = s->clipboard;
        s->clipboard = NULL;
        s->dirty = 0;
        pthread_mutex_unlock(&s->lock);
        if (stop) { free(clip); break; }
        if (dirty) call_update(env, s, x, y, w, h);
        if (clip) {
            jmethodID m = (*env)->GetStaticMethodID(env, s->cls, "OnRemoteClipboardChanged", "(JLjava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, s->cls, m, (jlong) (intptr_t) s, (*env)->NewStringUTF(env, clip));
            check(env);
            free(clip);
        }
    }
end:
    if (failed) {
        call_v(env, s, "OnConnectionFailure");
    } else {
        call_v(env, s, "OnDisconnecting");
        call_v(env, s, "OnDisconnected");
    }
    (*s->vm)->DetachCurrentThread(s->vm);
    return NULL;
}

/* ---- natives of RdpNative ---- */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_cyvevel_rdpwatch_nativebridge_RdpNative_##name

NATIVE(jlong, freerdp_1new)(JNIEnv *env, jclass cls, jobject context) {
    session_t *s = calloc(1, sizeof(session_t));
    s->vm = g_vm;
    s->cls = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->cond, NULL);
    jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getFilesDir", "()Ljava/io/File;"));
    jstring path = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
            "getAbsolutePath", "()Ljava/lang/String;"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(s->known_hosts, sizeof s->known_hosts, "%s/freerdp", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    jclass file = (*env)->FindClass(env, "java/io/File");
    jobject folder = (*env)->NewObject(env, file, (*env)->GetMethodID(env, file, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, s->known_hosts));
    (*env)->CallBooleanMethod(env, folder, (*env)->GetMethodID(env, file, "mkdirs", "()Z"));
    strncat(s->known_hosts, "/known_hosts3", sizeof s->known_hosts - strlen(s->known_hosts) - 1);
    return (jlong) (intptr_t) s;
}

/* FreeRDP's command line: /v: is required; a size, port or security mode it does not know is refused. */
NATIVE(jboolean, freerdp_1parse_1arguments)(JNIEnv *env, jclass cls, jlong handle, jobjectArray args) {
    session_t *s = S(handle);
    int n = (*env)->GetArrayLength(env, args), ok = 1;
    s->port = 3389; s->width = 1024; s->height = 768; s->host[0] = 0;
    for (int i = 1; i < n && ok; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, args, i);
        const char *a = (*env)->GetStringUTFChars(env, js, NULL);
        if (!strncmp(a, "/v:", 3)) snprintf(s->host, sizeof s->host, "%s", a + 3);
        else if (!strncmp(a, "/port:", 6)) { s->port = atoi(a + 6); ok = s->port > 0 && s->port < 65536; }
        else if (!strncmp(a, "/size:", 6)) ok = sscanf(a + 6, "%dx%d", &s->width, &s->height) == 2
                && s->width >= 320 && s->width <= 8192 && s->height >= 240 && s->height <= 8192;
        else if (!strncmp(a, "/u:", 3)) snprintf(s->user, sizeof s->user, "%s", a + 3);
        else if (!strncmp(a, "/p:", 3)) s->has_password = a[3] != 0;
        else if (!strncmp(a, "/sec:", 5)) ok = !strcmp(a + 5, "rdp:off") || !strcmp(a + 5, "nla") || !strcmp(a + 5, "tls")
                || !strcmp(a + 5, "rdp");
        else if (a[0] != '/' && a[0] != '+' && a[0] != '-') ok = 0;
        (*env)->ReleaseStringUTFChars(env, js, a);
    }
    return ok && s->host[0];
}

NATIVE(jboolean, freerdp_1connect)(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = S(handle);
    if (s->started) return JNI_FALSE;
    s->stop = 0;
    if (pthread_create(&s->thread, NULL, run, s)) {
        snprintf(s->error, sizeof s->error, "RDP 连接线程启动失败");
        return JNI_FALSE;
    }
    s->started = 1;
    return JNI_TRUE;
}

static void request_stop(session_t *s) {
    pthread_mutex_lock(&s->lock);
    s->stop = 1;
    pthread_cond_signal(&s->cond);
    pthread_mutex_unlock(&s->lock);
}

NATIVE(jboolean, freerdp_1disconnect)(JNIEnv *env, jclass cls, jlong handle) {
    request_stop(S(handle));
    return JNI_TRUE;
}

NATIVE(void, freerdp_1free)(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = S(handle);
    request_stop(s);
    if (s->started) pthread_join(s->thread, NULL);
    (*env)->DeleteGlobalRef(env, s->cls);
    free(s->fb);
    free(s->clipboard);
    free(s);
}

NATIVE(jstring, freerdp_1get_1last_1error_1string)(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, S(handle)->error);
}

NATIVE(jstring, freerdp_1get_1version)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "3.0-standin");
}

NATIVE(jboolean, freerdp_1has_1h264)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

NATIVE(jboolean, freerdp_1has_1ntlm_1crypto)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

NATIVE(jboolean, freerdp_1set_1secure_1attention_1enabled)(JNIEnv *env, jclass cls, jlong handle) { return JNI_TRUE; }

/* Ctrl+Alt+Del shows as a band across the top of the desktop. */
NATIVE(jboolean, freerdp_1send_1secure_1attention)(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = S(handle);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected && s->fb;
    if (ok) { fill(s, 0, 0, s->width, 8, MARK); touch(s, 0, 0, s->width, 8); }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* Copies a rectangle of the desktop into the Bitmap through Bitmap.setPixels. */
NATIVE(jboolean, freerdp_1update_1graphics)(JNIEnv *env, jclass cls, jlong handle, jobject bitmap, jint x, jint y, jint w, jint h) {
    session_t *s = S(handle);
    if (w <= 0 || h <= 0) return JNI_FALSE;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    pthread_mutex_lock(&s->lock);
    int ok = s->fb && x >= 0 && y >= 0 && x + w <= s->width && y + h <= s->height;
    if (ok)
        for (int row = 0; row < h; row++)
            (*env)->SetIntArrayRegion(env, pixels, row * w, w, (const jint *) &s->fb[(y + row) * s->width + x]);
    pthread_mutex_unlock(&s->lock);
    if (!ok) return JNI_FALSE;
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, set, pixels, 0, w, x, y, w, h);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    return JNI_TRUE;
}

static void key_typed(session_t *s, int c) {
    if (c == '\r' || c == '\n') {
        s->line[s->line_len] = 0;
        if (!strcmp(s->line, "logoff")) { s->stop = 1; pthread_cond_signal(&s->cond); }
        s->line_len = 0;
    } else if (c == 8) {
        if (s->line_len) s->line_len--;
    } else if (s->line_len < (int) sizeof s->line - 1) {
        s->line[s->line_len++] = (char) c;
    }
    type_char(s, c);
}

/* Virtual-key codes: letters, digits, space, Enter and Backspace type into the window. */
NATIVE(jboolean, freerdp_1send_1key_1event)(JNIEnv *env, jclass cls, jlong handle, jint vk, jboolean down) {
    session_t *s = S(handle);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected && s->fb;
    if (ok && down) {
        if (vk >= 'A' && vk <= 'Z') key_typed(s, vk + 32);
        else if ((vk >= '0' && vk <= '9') || vk == ' ' || vk == 8) key_typed(s, vk);
        else if (vk == 13) key_typed(s, '\r');
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* A key combination shows as a mark in the taskbar, one per combination. */
NATIVE(jboolean, freerdp_1send_1shortcut)(JNIEnv *env, jclass cls, jlong handle, jintArray keys) {
    session_t *s = S(handle);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected && s->fb && (*env)->GetArrayLength(env, keys) > 0;
    if (ok) {
        static int slot;
        int x = 8 + (slot++ % 40) * 12;
        fill(s, x, s->height - 32, 8, 24, MARK);
        touch(s, x, s->height - 32, 8, 24);
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

NATIVE(jboolean, freerdp_1send_1unicodekey_1event)(JNIEnv *env, jclass cls, jlong handle, jint unicode, jboolean down) {
    session_t *s = S(handle);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected && s->fb;
    if (ok && down) key_typed(s, unicode);
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* A press (0x8000) leaves a mark where the pointer is. */
NATIVE(jboolean, freerdp_1send_1cursor_1event)(JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jint flags) {
    session_t *s = S(handle);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected && s->fb;
    if (ok && (flags & 0x8000)) { fill(s, x - 3, y - 3, 7, 7, MARK); touch(s, x - 3, y - 3, 7, 7); }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* The remote clipboard takes the text and announces it back, as a clipboard viewer would. */
NATIVE(jboolean, freerdp_1send_1clipboard_1data)(JNIEnv *env, jclass cls, jlong handle, jstring text) {
    session_t *s = S(handle);
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&s->lock);
    int ok = s->connected;
    if (ok) { free(s->clipboard); s->clipboard = strdup(t); pthread_cond_signal(&s->cond); }
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, text, t);
    return ok;
}

/*
 * Stand-in for libdm.so, the native game library that DmActivity loads. It is NOT the game: it
 * implements every native method of DmActivity and Tl2Touch, logs each call as one line to
 * <filesDir>/dm/boot.log (calls before nativeStart go to stderr) and answers as the Java side
 * expects (see README). Built by the Maven build with gcc into target/native/libdm.so for the
 * test JVM. The environment is read through android.system.Os.getenv, so it sees what the app
 * sets with Os.setenv.
 *
 * Results: nativeStart -2 without game data (the shared data folder is missing or holds only the
 * app's own logs, saves and .nomedia), else 0 (an integer in DM_STUB_START is returned instead); nativeFrameStats {0,0,0,-1} before a successful start, {60,16.7,20,-1}
 * after; nativeOpmode DM_OPMODE at start, then the last nativeSetOpmode; nativeDriverStatus
 * "system", "active <path>" or "fallback load_failed <path>" from DM_VK_DRIVER; nativeSafeModeStatus
 * "on (DM_SAFE_MODE=1)" when DM_SAFE_MODE is 1, else "".
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *logFile;
static char logPath[4096];
static int opmode = 1;
static int startedOk;

#define DM(ret, name) JNIEXPORT ret JNICALL Java_com_elvinex_d2r_DmActivity_##name
#define TL(ret, name) JNIEXPORT ret JNICALL Java_com_elvinex_d2r_Tl2Touch_##name

static void logf_(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    FILE *f = logFile ? logFile : stderr;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fflush(f);
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf ("" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (!s) return buf;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c) {
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

/* The app's environment through Os.getenv; buf gets "" when unset. Returns 1 when set. */
static int getenv_(JNIEnv *env, const char *name, char *buf, size_t n) {
    buf[0] = 0;
    jclass os = (*env)->FindClass(env, "android/system/Os");
    if (!os) { (*env)->ExceptionClear(env); return 0; }
    jmethodID m = (*env)->GetStaticMethodID(env, os, "getenv", "(Ljava/lang/String;)Ljava/lang/String;");
    if (!m) { (*env)->ExceptionClear(env); return 0; }
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, os, m, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    if (!v) return 0;
    str(env, v, buf, n);
    return 1;
}

/* Whether the folder holds game data: anything besides the app's own entries. */
static int hasData(const char *p) {
    DIR *d = p[0] ? opendir(p) : NULL;
    struct dirent *e;
    int n = 0;
    if (!d) return 0;
    while ((e = readdir(d)) != NULL) {
        const char *m = e->d_name;
        if (strcmp(m, ".") && strcmp(m, "..") && strcmp(m, "logs") && strcmp(m, "saves") && strcmp(m, ".nomedia")) n++;
    }
    closedir(d);
    return n > 0;
}

DM(void, nativeContext)(JNIEnv *env, jclass c, jobject ctx) { logf_("nativeContext"); }

DM(jint, nativeStart)(JNIEnv *env, jclass c, jstring dataDir, jstring externalDir, jstring sharedDir, jstring lang) {
    char data[2048], ext[2048], shared[2048], tag[128], v[64];
    str(env, dataDir, data, sizeof data);
    str(env, externalDir, ext, sizeof ext);
    str(env, sharedDir, shared, sizeof shared);
    str(env, lang, tag, sizeof tag);
    char dir[2100];
    snprintf(dir, sizeof dir, "%s/dm", data);
    mkdir(data, 0700);
    mkdir(dir, 0700);
    pthread_mutex_lock(&lock);
    if (logFile) fclose(logFile);
    snprintf(logPath, sizeof logPath, "%s/boot.log", dir);
    logFile = fopen(logPath, "a");
    pthread_mutex_unlock(&lock);
    logf_("nativeStart %s %s %s %s", data, ext, shared, tag);
    opmode = getenv_(env, "DM_OPMODE", v, sizeof v) && strcmp(v, "0") == 0 ? 0 : 1;
    int r = hasData(shared) ? 0 : -2;
    if (getenv_(env, "DM_STUB_START", v, sizeof v) && v[0]) r = atoi(v);
    startedOk = r >= 0;
    logf_("nativeStart -> %d", r);
    return r;
}

DM(jstring, nativeStartDetail)(JNIEnv *env, jclass c) { logf_("nativeStartDetail"); return (*env)->NewStringUTF(env, ""); }
DM(void, nativeSurface)(JNIEnv *env, jclass c, jobject s, jint w, jint h) { logf_("nativeSurface %d %d", w, h); }
DM(void, nativeFocus)(JNIEnv *env, jclass c, jint state) { logf_("nativeFocus %d", state); }
DM(void, nativeRefresh)(JNIEnv *env, jclass c, jfloat hz) { logf_("nativeRefresh %.1f", hz); }
DM(void, nativeHold)(JNIEnv *env, jclass c, jboolean hold) { logf_("nativeHold %s", hold ? "true" : "false"); }

DM(void, nativeLog)(JNIEnv *env, jclass c, jstring line) {
    char buf[4096];
    logf_("%s", str(env, line, buf, sizeof buf));
}

DM(jstring, nativeLogPath)(JNIEnv *env, jclass c) {
    return logFile ? (*env)->NewStringUTF(env, logPath) : NULL;
}

DM(void, nativeTrimMemory)(JNIEnv *env, jclass c, jint level) { logf_("nativeTrimMemory %d", level); }
DM(void, nativeSetOpmode)(JNIEnv *env, jclass c, jint mode) { opmode = mode != 0; logf_("nativeSetOpmode %d", mode); }
DM(jint, nativeOpmode)(JNIEnv *env, jclass c) { return opmode; }
DM(void, nativeRotation)(JNIEnv *env, jclass c, jint r) { logf_("nativeRotation %d", r); }
DM(void, nativeQuit)(JNIEnv *env, jclass c) { logf_("nativeQuit"); }
DM(void, nativeMemInfo)(JNIEnv *env, jclass c, jlong total, jlong threshold) {
    logf_("nativeMemInfo %lld %lld", (long long) total, (long long) threshold);
}

DM(void, nativeFrameStats)(JNIEnv *env, jclass c, jfloatArray out) {
    jfloat v[4] = { 0, 0, 0, -1 };
    if (startedOk) { v[0] = 60; v[1] = 16.7f; v[2] = 20; }
    jsize n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > 0) (*env)->SetFloatArrayRegion(env, out, 0, n < 4 ? n : 4, v);
}

DM(void, nativeTextResult)(JNIEnv *env, jclass c, jlong id, jboolean ok, jstring text) {
    char buf[1024];
    logf_("nativeTextResult %lld %s %s", (long long) id, ok ? "true" : "false", str(env, text, buf, sizeof buf));
}

DM(void, nativeTouch)(JNIEnv *env, jclass c, jint count, jintArray ids, jfloatArray xs, jfloatArray ys) {
    logf_("nativeTouch %d", count);
}

DM(void, nativePadAxes)(JNIEnv *env, jclass c, jint dev, jfloat lx, jfloat ly, jfloat rx, jfloat ry,
                        jfloat lt, jfloat rt, jfloat hx, jfloat hy) {
    logf_("nativePadAxes %d %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f", dev, lx, ly, rx, ry, lt, rt, hx, hy);
}

DM(jboolean, nativePadKey)(JNIEnv *env, jclass c, jint dev, jint key, jboolean down) {
    logf_("nativePadKey %d %d %s", dev, key, down ? "down" : "up");
    return JNI_TRUE;
}

DM(void, nativePadRemoved)(JNIEnv *env, jclass c, jint dev) { logf_("nativePadRemoved %d", dev); }
DM(jfloatArray, nativeDos2HudRects)(JNIEnv *env, jclass c) { return NULL; }
DM(jboolean, nativeTl2MenuOpen)(JNIEnv *env, jclass c) { return JNI_FALSE; }
DM(jboolean, nativeTl2ToggleMap)(JNIEnv *env, jclass c) { logf_("nativeTl2ToggleMap"); return JNI_FALSE; }
DM(jboolean, nativeTl2OpenPanel)(JNIEnv *env, jclass c, jint p) { logf_("nativeTl2OpenPanel %d", p); return JNI_FALSE; }
DM(jboolean, nativeTl2MapHit)(JNIEnv *env, jclass c, jfloat x, jfloat y) { return JNI_FALSE; }
DM(jboolean, nativeTl2UiTab)(JNIEnv *env, jclass c, jint tab) { logf_("nativeTl2UiTab %d", tab); return JNI_FALSE; }
DM(jboolean, nativeTl2UiListHit)(JNIEnv *env, jclass c, jfloat x, jfloat y) { return JNI_FALSE; }
DM(jboolean, nativeTl2UiDrag)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat dy, jint phase) { return JNI_FALSE; }
DM(jboolean, nativeTl2UiTap)(JNIEnv *env, jclass c, jfloat x, jfloat y) { logf_("nativeTl2UiTap %.3f %.3f", x, y); return JNI_FALSE; }

DM(jboolean, nativeSetDos2Res3d)(JNIEnv *env, jclass c, jint layer, jint mode, jint limit) {
    logf_("nativeSetDos2Res3d %d %d %d", layer, mode, limit);
    return JNI_TRUE;
}

DM(jboolean, nativeLookDelta)(JNIEnv *env, jclass c, jfloat dx, jfloat dy, jfloat sens) { return JNI_FALSE; }
DM(jboolean, nativeSetDos2Drs)(JNIEnv *env, jclass c, jboolean on, jint mode) { logf_("nativeSetDos2Drs %d %d", on, mode); return JNI_TRUE; }
DM(void, nativeSetDrs)(JNIEnv *env, jclass c, jboolean on) { logf_("nativeSetDrs %d", on); }

DM(jboolean, nativeDos2Touch)(JNIEnv *env, jclass c, jint phase, jint id, jfloat x, jfloat y) {
    logf_("nativeDos2Touch %d %d %.3f %.3f", phase, id, x, y);
    return JNI_TRUE;
}

DM(jint, nativeDos2UiState)(JNIEnv *env, jclass c) { return 0; }
DM(jint, nativeDos2UiMode)(JNIEnv *env, jclass c, jint mode) { logf_("nativeDos2UiMode %d", mode); return mode; }
DM(jint, nativeDos2Back)(JNIEnv *env, jclass c) { logf_("nativeDos2Back"); return 0; }
DM(jboolean, nativeSetDos2Column)(JNIEnv *env, jclass c, jint state) { logf_("nativeSetDos2Column %d", state); return JNI_TRUE; }

DM(jstring, nativeDriverStatus)(JNIEnv *env, jclass c) {
    char path[2048], out[2200];
    struct stat st;
    if (!getenv_(env, "DM_VK_DRIVER", path, sizeof path) || !path[0]) snprintf(out, sizeof out, "system");
    else if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) snprintf(out, sizeof out, "active %s", path);
    else snprintf(out, sizeof out, "fallback load_failed %s", path);
    return (*env)->NewStringUTF(env, out);
}

DM(jstring, nativeSafeModeStatus)(JNIEnv *env, jclass c) {
    char v[16];
    int on = getenv_(env, "DM_SAFE_MODE", v, sizeof v) && strcmp(v, "1") == 0;
    return (*env)->NewStringUTF(env, on ? "on (DM_SAFE_MODE=1)" : "");
}

DM(jstring, nativeSafeModeEvent)(JNIEnv *env, jclass c) { return NULL; }

TL(jint, nativeTl2IconSerial)(JNIEnv *env, jclass c) { return -1; }
TL(jint, nativeTl2Icons)(JNIEnv *env, jclass c, jintArray px, jintArray meta) { return -1; }

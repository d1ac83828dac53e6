/*
 * Stand-in for the native engine library ugokami_engine (an inference engine, not part of this
 * source): every external of NativeEngine over JNI. It reads no picture: nativeProcess reports
 * what the scene shows (the `native`, `blob` and face `point` lines of standin.Scene's file,
 * named by the system property `scene`), and works out from its inputs what is plain
 * bookkeeping: the upright size from the sensor size and turn, the hand pass counter, the hands
 * and NNAPI flags, and the status bits and lengths of the blobs it wrote.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define OUT 256
#define POINTS 478
#define BLOB_SLOT 1024
#define SLOTS 3

static const char *MODELS[] = {
    "face_detector.onnx", "face_landmarks_detector.onnx", "face_blendshapes.onnx", "face_geometry.txt",
    "hand_detector.onnx", "hand_landmarks.onnx", "pose_detector.onnx", "pose_landmarks.onnx",
};
static const char *DEVICES[] = {"auto", "cpu", "nnapi"};
static const char *KERNELS[] = {"xnnpack", "ort"};

typedef struct {
    char scene[4096];
    struct timespec stamp;
    off_t size;
    float out[OUT];
    float points[POINTS * 2];
    int face_points;
    unsigned char blobs[SLOTS][BLOB_SLOT];
    int blob_len[SLOTS];
    int hands, hand_nnapi, passes;
    char detail[512];
    char status[8][128];
    int status_count;
} Engine;

static char last_error[512] = "";

static void say(Engine *e, const char *line) {
    if (e->status_count < 8) snprintf(e->status[e->status_count++], sizeof e->status[0], "%s", line);
}

/* Reads the scene again when it has changed. */
static void look(Engine *e) {
    struct stat st;
    if (e->scene[0] == 0 || stat(e->scene, &st) != 0) {
        memset(e->out, 0, sizeof e->out);
        e->face_points = 0;
        memset(e->blob_len, 0, sizeof e->blob_len);
        return;
    }
    if (st.st_mtim.tv_sec == e->stamp.tv_sec && st.st_mtim.tv_nsec == e->stamp.tv_nsec && st.st_size == e->size) return;
    e->stamp = st.st_mtim;
    e->size = st.st_size;
    memset(e->out, 0, sizeof e->out);
    memset(e->blob_len, 0, sizeof e->blob_len);
    e->face_points = 0;
    FILE *f = fopen(e->scene, "r");
    if (!f) return;
    char line[8192];
    while (fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char key[16];
        int used = 0;
        if (sscanf(line, "%15s%n", key, &used) != 1) continue;
        char *p = line + used, *end;
        if (strcmp(key, "native") == 0 || strcmp(key, "blob") == 0) {
            long slot = strtol(p, &end, 10);
            if (end == p) continue;
            p = end;
            for (int n = 0;; n++) {
                float v = strtof(p, &end);
                if (end == p) break;
                p = end;
                if (key[0] == 'n' && slot + n < OUT) e->out[slot + n] = v;
                if (key[0] == 'b' && slot >= 0 && slot < SLOTS && (n + 1) * 4 <= BLOB_SLOT) {
                    memcpy(e->blobs[slot] + n * 4, &v, 4); /* little-endian, as the machine */
                    e->blob_len[slot] = (n + 1) * 4;
                }
            }
        } else if (strcmp(key, "points") == 0) {
            float x, y;
            if (sscanf(p, "%f %f", &x, &y) != 2) continue;
            for (int i = 0; i < POINTS; i++) { e->points[i * 2] = x; e->points[i * 2 + 1] = y; }
            e->face_points = 1;
        } else if (strcmp(key, "point") == 0) {
            int i;
            float x, y;
            if (sscanf(p, "%d %f %f", &i, &x, &y) != 3 || i < 0 || i >= POINTS) continue;
            e->points[i * 2] = x;
            e->points[i * 2 + 1] = y;
            e->face_points = 1;
        }
    }
    fclose(f);
}

static jstring text(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jlong JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeCreate(
    JNIEnv *env, jclass cls, jstring models, jint faceDevice, jint faceKernels, jint faceThreads,
    jint handDevice, jint handKernels, jint handThreads, jboolean faceCheck) {
    const char *dir = (*env)->GetStringUTFChars(env, models, NULL);
    char path[4096];
    for (size_t i = 0; i < sizeof MODELS / sizeof *MODELS; i++) {
        snprintf(path, sizeof path, "%s/%s", dir, MODELS[i]);
        if (access(path, R_OK) != 0) {
            snprintf(last_error, sizeof last_error, "missing model %s", MODELS[i]);
            (*env)->ReleaseStringUTFChars(env, models, dir);
            return 0;
        }
    }
    (*env)->ReleaseStringUTFChars(env, models, dir);
    if (faceDevice < 0 || faceDevice > 2 || handDevice < 0 || handDevice > 2 || faceKernels < 0 || faceKernels > 1 ||
        handKernels < 0 || handKernels > 1) {
        snprintf(last_error, sizeof last_error, "unknown device or kernels");
        return 0;
    }
    Engine *e = calloc(1, sizeof *e);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring scene = (*env)->CallStaticObjectMethod(env, system, get, text(env, "scene"));
    if (scene) {
        const char *s = (*env)->GetStringUTFChars(env, scene, NULL);
        snprintf(e->scene, sizeof e->scene, "%s", s);
        (*env)->ReleaseStringUTFChars(env, scene, s);
    }
    /* This stand-in runs everything on the processor; NNAPI is only named as asked. */
    const char *face = DEVICES[faceDevice == 0 ? 1 : faceDevice], *hand = DEVICES[handDevice == 0 ? 1 : handDevice];
    e->hand_nnapi = handDevice == 2;
    snprintf(e->detail, sizeof e->detail,
             "stand-in engine: face detector %s, face landmarks %s, blend shapes %s (%s x%d); "
             "hand detector %s, hand landmarks %s, pose %s (%s x%d)%s",
             face, face, face, KERNELS[faceKernels], faceThreads, hand, hand, hand, KERNELS[handKernels], handThreads,
             faceCheck ? "; face check on" : "");
    say(e, "engine ready");
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    free((Engine *)(intptr_t)h);
}

JNIEXPORT jint JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeProcess(
    JNIEnv *env, jclass cls, jlong h, jobject y, jobject u, jobject v, jint yStride, jint uvStride, jint uvStep,
    jint sensorW, jint sensorH, jint turn, jfloat focal, jobject out, jobject points, jobject blobs) {
    Engine *e = (Engine *)(intptr_t)h;
    float *o = (*env)->GetDirectBufferAddress(env, out);
    float *pts = (*env)->GetDirectBufferAddress(env, points);
    unsigned char *b = (*env)->GetDirectBufferAddress(env, blobs);
    if (!e || !o || !pts || !b || !(*env)->GetDirectBufferAddress(env, y) || sensorW <= 0 || sensorH <= 0) {
        snprintf(last_error, sizeof last_error, "bad frame or buffers");
        return -1;
    }
    look(e);
    memcpy(o, e->out, sizeof e->out);
    int sideways = ((turn % 360) + 360) % 360 % 180 != 0;
    o[9] = (float)(sideways ? sensorH : sensorW);
    o[10] = (float)(sideways ? sensorW : sensorH);
    o[108] = (float)e->hands;
    o[121] = o[122] = (float)(e->hands && e->hand_nnapi);
    if (e->hands) e->passes++;
    o[115] = (float)e->passes;
    if (!e->hands) o[140] = o[141] = 0;
    memcpy(pts, e->points, sizeof e->points);
    int status = o[0] == 1.0f ? 1 : 0;
    for (int slot = 0; slot < SLOTS; slot++) {
        o[142 + slot] = 0;
        if (!e->hands || e->blob_len[slot] == 0) continue;
        memcpy(b + slot * BLOB_SLOT, e->blobs[slot], e->blob_len[slot]);
        o[142 + slot] = (float)e->blob_len[slot];
        status |= 2 << slot;
    }
    return status;
}

JNIEXPORT jstring JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeDetail(JNIEnv *env, jclass cls, jlong h) {
    return text(env, ((Engine *)(intptr_t)h)->detail);
}

JNIEXPORT jstring JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeStatus(JNIEnv *env, jclass cls, jlong h) {
    Engine *e = (Engine *)(intptr_t)h;
    if (e->status_count == 0) return NULL;
    jstring s = text(env, e->status[0]);
    memmove(e->status[0], e->status[1], sizeof e->status[0] * (size_t)--e->status_count);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeLastError(JNIEnv *env, jclass cls) {
    return text(env, last_error);
}

JNIEXPORT jint JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeBigCores(JNIEnv *env, jclass cls) {
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n > 0 ? (jint)n : 0;
}

JNIEXPORT void JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeRecentre(JNIEnv *env, jclass cls, jlong h) {
    say((Engine *)(intptr_t)h, "recentred");
}

JNIEXPORT jstring JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeCalibrate(
    JNIEnv *env, jclass cls, jlong h, jstring step, jfloat value) {
    const char *s = (*env)->GetStringUTFChars(env, step, NULL);
    char reply[256] = "";
    if (strcmp(s, "cancel") != 0) snprintf(reply, sizeof reply, "{\"step\":\"%.16s\",\"ok\":true,\"value\":%.3f}", s, value);
    (*env)->ReleaseStringUTFChars(env, step, s);
    return text(env, reply);
}

JNIEXPORT void JNICALL Java_com_solbero_ugokami_facetracking_NativeEngine_nativeSetHands(JNIEnv *env, jclass cls, jlong h, jboolean on) {
    Engine *e = (Engine *)(intptr_t)h;
    e->hands = on ? 1 : 0;
    say(e, on ? "hands on" : "hands off");
}

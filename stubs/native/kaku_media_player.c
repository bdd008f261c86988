/*
 * Stand-in for the native player library "kaku_media_player" (libkaku_media_player.so), the
 * renderer and decoder behind com.dorbenia.player.kakuplayer.KakuBaseMediaPlayer. It decodes and
 * draws nothing: it implements the native methods PlayerController uses, keeps each player's
 * state, reports it to the handler given at Initialize (4 prepared, 8 playing, 16 paused,
 * 32 ended; OnError with a code), advances the position by the clock while playing and answers
 * duration, time, version and stream info. Events are reported on the calling thread.
 *
 * Media description: the first 512 bytes of the file may hold "key=value" words: duration=<ms>
 * (default 60000), width=<px>, height=<px> (default 0) and error=<code>, an error PrepareMovie
 * reports instead of preparing. error=10 (decode failed) is reported only for a codec_type other
 * than 0, so a retry with codec_type 0 plays. A file that cannot be opened gives error 1.
 * The end (32) is reported when the time is asked for and the position has reached the duration.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PKG "com/dorbenia/player/kakuplayer/"

typedef struct {
    jobject handler;
    int codec, state, released, busy, pending;
    int duration, width, height, error;
    int pos;              /* position at `since` */
    long long since;      /* clock (ms) when pos was taken; counts only while playing */
} Player;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static Player *P(jlong h) { return (Player *) (intptr_t) h; }

/* A state reached inside a handler call (Start on "prepared") is reported after that call
 * returns, so the handler sees the states in the order they were reached. */
static void report_state(JNIEnv *env, Player *p, int state) {
    p->state = state;
    if (p->busy) { p->pending = state; return; }
    p->busy = 1;
    while (state && p->handler) {
        p->pending = 0;
        jclass c = (*env)->GetObjectClass(env, p->handler);
        (*env)->CallVoidMethod(env, p->handler, (*env)->GetMethodID(env, c, "OnPlayerStateChanged", "(I)V"), state);
        state = (*env)->ExceptionCheck(env) ? 0 : p->pending;
    }
    p->busy = 0;
}

static void report_error(JNIEnv *env, Player *p, int code, const char *file, const char *msg) {
    if (!p->handler) return;
    jclass c = (*env)->GetObjectClass(env, p->handler);
    jmethodID m = (*env)->GetMethodID(env, c, "OnError", "(ILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, p->handler, m, code, (*env)->NewStringUTF(env, file),
                           (*env)->NewStringUTF(env, msg));
}

static int current(Player *p) {
    int t = p->pos;
    if (p->state == 8) t += (int) (now_ms() - p->since);
    return t > p->duration ? p->duration : t;
}

static int word(const char *buf, const char *key, int def) {
    const char *s = strstr(buf, key);
    return s ? atoi(s + strlen(key)) : def;
}

#define J(ret, name) JNIEXPORT ret JNICALL Java_com_dorbenia_player_kakuplayer_KakuBaseMediaPlayer_native_1##name

J(jint, InitializeIQiyiLocalPlayer)(JNIEnv *env, jclass c, jobject params) { return 0; }

J(void, UninitializeIQiyiLocalPlayer)(JNIEnv *env, jclass c) {}

/* A released player is kept (never freed), so a late call on its handle stays harmless. */
J(jlong, CreateQiyiLocalPlayer)(JNIEnv *env, jobject o) { return (jlong) (intptr_t) calloc(1, sizeof(Player)); }

J(jboolean, Initialize)(JNIEnv *env, jobject o, jlong h, jobject settings, jobject handler) {
    Player *p = P(h);
    jclass c = (*env)->FindClass(env, PKG "KakuPlayerSettings");
    p->codec = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, c, "codec_type", "I"));
    p->handler = (*env)->NewGlobalRef(env, handler);
    return JNI_TRUE;
}

J(jboolean, SetContext)(JNIEnv *env, jobject o, jlong h, jobject context) { return JNI_TRUE; }

J(void, PrepareMovie)(JNIEnv *env, jobject o, jlong h, jobject params) {
    Player *p = P(h);
    jclass c = (*env)->FindClass(env, PKG "KakuPlayerMovieParams");
    jstring js = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, c, "filename", "Ljava/lang/String;"));
    int start = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, c, "start_time", "I"));
    const char *file = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    FILE *f = file ? fopen(file, "rb") : NULL;
    if (!f) {
        report_error(env, p, 1, file ? file : "", "cannot open file");
    } else {
        char buf[513] = {0};
        size_t n = fread(buf, 1, 512, f);
        fclose(f);
        for (size_t i = 0; i < n; i++) if (!buf[i]) buf[i] = ' ';
        p->duration = word(buf, "duration=", 60000);
        p->width = word(buf, "width=", 0);
        p->height = word(buf, "height=", 0);
        p->error = word(buf, "error=", 0);
        if (p->error && !(p->error == 10 && p->codec == 0)) {
            report_error(env, p, p->error, file, "stand-in error");
        } else {
            p->pos = start;
            report_state(env, p, 4);
        }
    }
    if (file) (*env)->ReleaseStringUTFChars(env, js, file);
}

J(void, SetWindow)(JNIEnv *env, jobject o, jlong h, jobject surface) {}

J(void, SetVideoRect)(JNIEnv *env, jobject o, jlong h, jint l, jint t, jint r, jint b) {}

J(void, Start)(JNIEnv *env, jobject o, jlong h, jint pos) {
    Player *p = P(h);
    if (p->released || p->state != 4) return;
    p->pos = pos < 0 ? 0 : pos;
    p->since = now_ms();
    report_state(env, p, 8);
}

J(void, Pause)(JNIEnv *env, jobject o, jlong h) {
    Player *p = P(h);
    if (p->released || p->state != 8) return;
    p->pos = current(p);
    report_state(env, p, 16);
}

J(void, Resume)(JNIEnv *env, jobject o, jlong h) {
    Player *p = P(h);
    if (p->released || p->state != 16) return;
    p->since = now_ms();
    report_state(env, p, 8);
}

J(void, SeekTo)(JNIEnv *env, jobject o, jlong h, jint pos) {
    Player *p = P(h);
    if (p->released || (p->state != 8 && p->state != 16)) return;
    p->pos = pos < 0 ? 0 : pos > p->duration ? p->duration : pos;
    p->since = now_ms();
    if (!p->handler) return;
    jclass c = (*env)->GetObjectClass(env, p->handler);
    (*env)->CallVoidMethod(env, p->handler, (*env)->GetMethodID(env, c, "OnSeekSuccess", "(I)V"), p->pos);
}

J(void, Stop)(JNIEnv *env, jobject o, jlong h) {
    Player *p = P(h);
    p->pos = current(p);
    p->state = 0;
}

J(void, Release)(JNIEnv *env, jobject o, jlong h) {
    Player *p = P(h);
    if (p->handler) (*env)->DeleteGlobalRef(env, p->handler);
    p->handler = NULL;
    p->released = 1;
}

J(jint, GetDuration)(JNIEnv *env, jobject o, jlong h) { return P(h)->duration; }

J(jint, GetCurrentPlayerTime)(JNIEnv *env, jobject o, jlong h) {
    Player *p = P(h);
    int t = current(p);
    if (p->state == 8 && t >= p->duration) {
        p->pos = t;
        report_state(env, p, 32);
    }
    return t;
}

J(jstring, GetVersion)(JNIEnv *env, jobject o, jlong h) { return (*env)->NewStringUTF(env, "kaku-stand-in 1.0"); }

J(jobject, GetCurrentStreamIndex)(JNIEnv *env, jobject o, jlong h, jboolean selectable) {
    jclass c = (*env)->FindClass(env, PKG "KakuPlayerStreamIndex");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

J(jobject, GetStreamInfo)(JNIEnv *env, jobject o, jlong h, jint index, jboolean selectable) {
    jclass c = (*env)->FindClass(env, PKG "KakuPlayerStreamInfo");
    jobject info = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "width", "I"), P(h)->width);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "height", "I"), P(h)->height);
    return info;
}

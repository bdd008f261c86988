/*
 * Stand-in for the ad SDK's native library "cupid" (libcupid.so), behind
 * com.velreren.cupid.CupidJni. It fetches and shows no ads: it implements CupidJni's native
 * methods, keeps the session's state and answers the wrapper as the SDK's contract reads:
 *  - jniCreateCupid starts the session, jniDestroyCupid ends it and drops every delegate;
 *  - jniInitCupidEpisode gives the next vvId (1, 2, ...), 0 without a session;
 *  - jniRegisterJsonDelegate(vvId, slotType, delegate) keeps the delegate for that episode; a VV
 *    event of the episode hands each of its delegates the slot JSON
 *    {"vvId":<vvId>,"slotType":<slotType>,"event":<event>} through OnSlotReady;
 *  - jniShutDownCupidEpisode drops the episode's delegates;
 *  - every call is recorded, one line each ("create client_type=0", "episode vv=1 tv=<id>",
 *    "ad id=<id> event=<n>", "vv id=<vvId> event=<n>", ...), and jniGetExportLog returns them.
 * Calls are expected from one thread at a time.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAX_DELEGATES 32

typedef struct {
  int vv_id;
  int slot_type;
  jobject delegate;
} delegate_entry;

static int created;
static int last_vv_id;
static delegate_entry delegates[MAX_DELEGATES];
static char export_log[16384];

static void record(const char *fmt, ...) {
  size_t used = strlen(export_log);
  va_list args;
  if (used + 2 >= sizeof(export_log)) return;
  va_start(args, fmt);
  vsnprintf(export_log + used, sizeof(export_log) - used - 1, fmt, args);
  va_end(args);
  strcat(export_log, "\n");
}

static void drop_delegates(JNIEnv *env, int all, int vv_id) {
  for (int i = 0; i < MAX_DELEGATES; i++) {
    if (delegates[i].delegate != NULL && (all || delegates[i].vv_id == vv_id)) {
      (*env)->DeleteGlobalRef(env, delegates[i].delegate);
      delegates[i].delegate = NULL;
    }
  }
}

static const char *chars(JNIEnv *env, jstring s) {
  return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
  if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniCreateCupid(
    JNIEnv *env, jclass cls, jobject param) {
  jclass type = (*env)->GetObjectClass(env, param);
  jint client_type = (*env)->CallIntMethod(
      env, param, (*env)->GetMethodID(env, type, "getClientType", "()I"));
  created = 1;
  record("create client_type=%d", client_type);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniDestroyCupid(JNIEnv *env, jclass cls) {
  drop_delegates(env, 1, 0);
  created = 0;
  record("destroy");
}

JNIEXPORT jint JNICALL Java_com_velreren_cupid_CupidJni_jniInitCupidEpisode(
    JNIEnv *env, jclass cls, jobject param) {
  if (!created) return 0;
  jclass type = (*env)->GetObjectClass(env, param);
  jstring episode = (jstring) (*env)->CallObjectMethod(
      env, param, (*env)->GetMethodID(env, type, "getEpisodeId", "()Ljava/lang/String;"));
  const char *id = chars(env, episode);
  record("episode vv=%d tv=%s", ++last_vv_id, id != NULL ? id : "");
  release(env, episode, id);
  return last_vv_id;
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniShutDownCupidEpisode(
    JNIEnv *env, jclass cls, jint vv_id) {
  drop_delegates(env, 0, vv_id);
  record("shutdown vv=%d", vv_id);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniRegisterJsonDelegate(
    JNIEnv *env, jclass cls, jint vv_id, jint slot_type, jobject delegate) {
  for (int i = 0; i < MAX_DELEGATES; i++) {
    if (delegates[i].delegate == NULL) {
      delegates[i].vv_id = vv_id;
      delegates[i].slot_type = slot_type;
      delegates[i].delegate = (*env)->NewGlobalRef(env, delegate);
      break;
    }
  }
  record("register vv=%d slot=%d", vv_id, slot_type);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniDeregisterJsonDelegate(
    JNIEnv *env, jclass cls, jint vv_id, jint slot_type, jobject delegate) {
  for (int i = 0; i < MAX_DELEGATES; i++) {
    if (delegates[i].delegate != NULL && delegates[i].vv_id == vv_id
        && delegates[i].slot_type == slot_type
        && (*env)->IsSameObject(env, delegates[i].delegate, delegate)) {
      (*env)->DeleteGlobalRef(env, delegates[i].delegate);
      delegates[i].delegate = NULL;
    }
  }
  record("deregister vv=%d slot=%d", vv_id, slot_type);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniRegisterObjectAppDelegate(
    JNIEnv *env, jclass cls, jint vv_id, jint slot_type, jobject delegate) {
  record("register object vv=%d slot=%d", vv_id, slot_type);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniDeregisterObjectAppDelegate(
    JNIEnv *env, jclass cls, jint vv_id, jint slot_type, jobject delegate) {
  record("deregister object vv=%d slot=%d", vv_id, slot_type);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniOnVVEvent(
    JNIEnv *env, jclass cls, jint vv_id, jint event) {
  record("vv id=%d event=%d", vv_id, event);
  for (int i = 0; i < MAX_DELEGATES; i++) {
    if (delegates[i].delegate == NULL || delegates[i].vv_id != vv_id) continue;
    char json[128];
    snprintf(json, sizeof(json), "{\"vvId\":%d,\"slotType\":%d,\"event\":%d}",
             vv_id, delegates[i].slot_type, event);
    jclass type = (*env)->GetObjectClass(env, delegates[i].delegate);
    jmethodID ready = (*env)->GetMethodID(env, type, "OnSlotReady", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, delegates[i].delegate, ready, (*env)->NewStringUTF(env, json));
    if ((*env)->ExceptionCheck(env)) return;
  }
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniOnAdEvent(
    JNIEnv *env, jclass cls, jint ad_id, jint event) {
  record("ad id=%d event=%d", ad_id, event);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniOnCreativeEvent(
    JNIEnv *env, jclass cls, jint ad_id, jint error_code, jint play_pos, jstring real_url) {
  const char *url = chars(env, real_url);
  record("creative id=%d error=%d pos=%d url=%s", ad_id, error_code, play_pos,
         url != NULL ? url : "");
  release(env, real_url, url);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniSetSdkStatus(
    JNIEnv *env, jclass cls, jstring status) {
  const char *s = chars(env, status);
  record("status %s", s != NULL ? s : "");
  release(env, status, s);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniSetMemberStatus(
    JNIEnv *env, jclass cls, jshort vip, jstring passport_id, jstring passport_cookie) {
  record("member vip=%d", vip);
}

JNIEXPORT void JNICALL Java_com_velreren_cupid_CupidJni_jniDeleteOfflineAds(
    JNIEnv *env, jclass cls, jstring tv_id) {
  const char *id = chars(env, tv_id);
  record("delete offline tv=%s", id != NULL ? id : "");
  release(env, tv_id, id);
}

JNIEXPORT jstring JNICALL Java_com_velreren_cupid_CupidJni_jniGetAdExtraInfo(
    JNIEnv *env, jclass cls, jint key) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_velreren_cupid_CupidJni_jniGetSdkVersion(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring JNICALL Java_com_velreren_cupid_CupidJni_jniGetExportLog(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, export_log);
}

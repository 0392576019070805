/* Stand-in for libclient, the app's native engine, which is not in this repository and is not
 * rebuilt. It implements every native method of com.calrotra.client.NativeActivity and logs each
 * call with its arguments through the app's ANDROID_LOG.log (tag jclient). Keys are not consumed;
 * a line of user input is echoed back to the activity's printMessage, as the engine's output. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define JNI(name) JNICALL Java_com_calrotra_client_NativeActivity_##name

static void say(JNIEnv *env, const char *fmt, ...) {
  char buf[1024];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(buf, sizeof buf, fmt, ap);
  va_end(ap);
  jclass log = (*env)->FindClass(env, "com/calrotra/client/ANDROID_LOG");
  jmethodID m = (*env)->GetStaticMethodID(env, log, "log", "(Ljava/lang/String;)V");
  (*env)->CallStaticVoidMethod(env, log, m, (*env)->NewStringUTF(env, buf));
}

void JNI(jniOnBackPressed)(JNIEnv *env, jobject self) { say(env, "jniOnBackPressed()"); }
void JNI(jniOnChar)(JNIEnv *env, jobject self, jint c) { say(env, "jniOnChar(%d)", c); }
void JNI(jniOnDestroy)(JNIEnv *env, jobject self, jboolean f) {
  say(env, "jniOnDestroy(%s)", f ? "true" : "false");
}
void JNI(jniOnStart)(JNIEnv *env, jobject self) { say(env, "jniOnStart()"); }
void JNI(jniOnStop)(JNIEnv *env, jobject self) { say(env, "jniOnStop()"); }

jboolean JNI(jniOnKeyDown)(JNIEnv *env, jobject self, jint code) {
  say(env, "jniOnKeyDown(%d)", code);
  return JNI_FALSE;
}

jboolean JNI(jniOnKeyUp)(JNIEnv *env, jobject self, jint code) {
  say(env, "jniOnKeyUp(%d)", code);
  return JNI_FALSE;
}

void JNI(jniOnCreate)(JNIEnv *env, jobject self, jstring guid, jstring lang, jstring path,
                      jobject assets, jint w, jint h, jlong lastUpdateTime) {
  const char *g = (*env)->GetStringUTFChars(env, guid, NULL);
  const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  say(env, "jniOnCreate(%s, %s, %s, %s, %d, %d, %lld)", g, l, p, assets ? "assets" : "null", w, h,
      (long long) lastUpdateTime);
  (*env)->ReleaseStringUTFChars(env, guid, g);
  (*env)->ReleaseStringUTFChars(env, lang, l);
  (*env)->ReleaseStringUTFChars(env, path, p);
}

void JNI(jniOnSurfaceCreate)(JNIEnv *env, jobject self, jobject s) {
  say(env, "jniOnSurfaceCreate(%s)", s ? "surface" : "null");
}
void JNI(jniOnSurfaceChange)(JNIEnv *env, jobject self, jobject s, jint format, jint w, jint h) {
  say(env, "jniOnSurfaceChange(%s, %d, %d, %d)", s ? "surface" : "null", format, w, h);
}
void JNI(jniOnSurfaceDestroy)(JNIEnv *env, jobject self, jobject s) {
  say(env, "jniOnSurfaceDestroy(%s)", s ? "surface" : "null");
}

void JNI(jniOnTouchDown)(JNIEnv *env, jobject self, jint id, jint x, jint y) {
  say(env, "jniOnTouchDown(%d, %d, %d)", id, x, y);
}
void JNI(jniOnTouchUp)(JNIEnv *env, jobject self, jint id, jint x, jint y) {
  say(env, "jniOnTouchUp(%d, %d, %d)", id, x, y);
}
void JNI(jniOnTouchCancel)(JNIEnv *env, jobject self, jint id, jint x, jint y) {
  say(env, "jniOnTouchCancel(%d, %d, %d)", id, x, y);
}
void JNI(jniOnTouchMove)(JNIEnv *env, jobject self, jint id, jint x, jint y) {
  say(env, "jniOnTouchMove(%d, %d, %d)", id, x, y);
}

/* The engine answers a line of input on its output: the line and a newline, as UTF-8 bytes. */
void JNI(jniOnUserInput)(JNIEnv *env, jobject self, jstring input) {
  const char *c = (*env)->GetStringUTFChars(env, input, NULL);
  say(env, "jniOnUserInput(%s)", c);
  (*env)->ReleaseStringUTFChars(env, input, c);
  jclass string = (*env)->GetObjectClass(env, input);
  jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
  jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
  jobject line = (*env)->CallObjectMethod(env, input, concat, (*env)->NewStringUTF(env, "\n"));
  jobject bytes = (*env)->CallObjectMethod(env, line, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
  jmethodID print = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "printMessage", "([B)V");
  (*env)->CallVoidMethod(env, self, print, bytes);
}

/* Native library defaultAppConfig: the quick-connect defaults that AppConfigNative reads until
 * the backend's config replaces them. */
#include <jni.h>

#define FN(name) Java_com_dratavik_http_AppConfigNative_##name

JNIEXPORT jint JNICALL FN(getDefaultFreeServerQuickConnectPort)(JNIEnv *env, jclass cls) { return 8388; }
JNIEXPORT jstring JNICALL FN(getDefaultFreeServerQuickConnectPass)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "free-line-pass"); }
JNIEXPORT jstring JNICALL FN(getDefaultQuickConnectSSMethod)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "aes-256-cfb"); }
JNIEXPORT jint JNICALL FN(getDefaultVipServerQuickConnectPort)(JNIEnv *env, jclass cls) { return 8389; }
JNIEXPORT jstring JNICALL FN(getDefaultVipServerQuickConnectPass)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "vip-line-pass"); }
JNIEXPORT jint JNICALL FN(getDefaultOpenPort)(JNIEnv *env, jclass cls) { return 1194; }

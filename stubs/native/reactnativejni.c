/*
 * Stand-in for React Native's bridge library (libreactnativejni), which has no build for a
 * desktop JVM. It holds what the app's start reaches: an empty native map handle for
 * WritableNativeMap (the JSC config the host is created with), and the app's fork's
 * ReactBridge.loadScriptFromBytesWithCodeCache, which with no JS engine here runs nothing and gives
 * no code cache. The JS engine, the bridge and the map contents are not here. Under Robolectric
 * (the tests and the start) the bridge package is instrumented, so its natives do nothing and this
 * library is only loaded.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_com_facebook_react_bridge_WritableNativeMap_initHybrid(JNIEnv *env, jclass clazz) {
    jclass hybrid = (*env)->FindClass(env, "com/facebook/jni/HybridData");
    if (hybrid == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, hybrid, "<init>", "()V");
    return (*env)->NewObject(env, hybrid, init);
}

JNIEXPORT void JNICALL Java_com_facebook_jni_HybridData_resetNative(JNIEnv *env, jobject self) {
}

JNIEXPORT jbyteArray JNICALL Java_com_facebook_react_bridge_ReactBridge_loadScriptFromBytesWithCodeCache(
        JNIEnv *env, jobject self, jbyteArray script, jstring sourceURL, jbyteArray codeCache) {
    return NULL;
}

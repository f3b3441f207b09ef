/*
 * Stand-in for React Native's bridge library (libreactnativejni), which has no build for a
 * desktop JVM. It holds only what the app's start reaches before the JS engine: an empty native
 * map handle for WritableNativeMap (the JSC config the host is created with). The JS engine and
 * the bridge (JSCJavaScriptExecutor, CatalystInstanceImpl and the map contents) are not here, so
 * creating a React context fails at the engine with UnsatisfiedLinkError.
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

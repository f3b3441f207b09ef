/*
 * Stand-in for the breakpad crash capture library behind com.evsafen.sdk.errors.CrashHandler.
 *  - initBreakPad records (and makes) the directory where dumps go. No signal handler is put in:
 *    on a desktop JVM the JVM owns those signals.
 *  - testNativeCrash does what a captured native crash leads to, without taking the process
 *    down: it writes a small text dump (time, signal, native thread name) into that directory and
 *    calls CrashHandler.handleNativeCrash(dumpPath, nativeThreadName) on the calling thread, as
 *    the library's crash callback does. Before initBreakPad nothing is captured.
 *  - getKeyStore gives the client key store the library carries. No client certificate or key is
 *    held here, so it is an empty key store of the JVM's default type (null if that fails).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/stat.h>
#include <sys/time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dump_dir[1024];

static void mkdirs(const char *path) {
    char tmp[1024];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(tmp, 0700);
            *p = '/';
        }
    }
    mkdir(tmp, 0700);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_errors_CrashHandler_initBreakPad(JNIEnv *env, jobject self, jstring dir) {
    if (dir == NULL) {
        return;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    if (d == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    snprintf(dump_dir, sizeof dump_dir, "%s", d);
    mkdirs(dump_dir);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_errors_CrashHandler_testNativeCrash(JNIEnv *env, jclass cls) {
    char path[1200], name[17] = {0};
    struct timeval tv;
    pthread_mutex_lock(&lock);
    int armed = dump_dir[0] != 0;
    gettimeofday(&tv, NULL);
    snprintf(path, sizeof path, "%s/%lld.dmp", dump_dir, (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000);
    pthread_mutex_unlock(&lock);
    if (!armed) {
        return;
    }
    prctl(PR_GET_NAME, name, 0, 0, 0);
    FILE *f = fopen(path, "w");
    if (f) {
        fprintf(f, "time: %lld\nsignal: 11 (SIGSEGV, test crash)\nthread: %s\n",
                (long long) tv.tv_sec, name);
        fclose(f);
    }
    jmethodID handle = (*env)->GetStaticMethodID(env, cls, "handleNativeCrash", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (handle == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring jpath = (*env)->NewStringUTF(env, path);
    jstring jname = (*env)->NewStringUTF(env, name);
    if (jpath && jname) {
        (*env)->CallStaticVoidMethod(env, cls, handle, jpath, jname);
    }
}

JNIEXPORT jobject JNICALL Java_com_evsafen_sdk_errors_CrashHandler_getKeyStore(JNIEnv *env, jclass cls) {
    jclass ks = (*env)->FindClass(env, "java/security/KeyStore");
    if (ks == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID default_type = (*env)->GetStaticMethodID(env, ks, "getDefaultType", "()Ljava/lang/String;");
    jmethodID get_instance = (*env)->GetStaticMethodID(env, ks, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyStore;");
    jmethodID load = (*env)->GetMethodID(env, ks, "load", "(Ljava/io/InputStream;[C)V");
    if (default_type == NULL || get_instance == NULL || load == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jobject type = (*env)->CallStaticObjectMethod(env, ks, default_type);
    jobject store = type ? (*env)->CallStaticObjectMethod(env, ks, get_instance, type) : NULL;
    if (store && !(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, store, load, NULL, NULL);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return store;
}

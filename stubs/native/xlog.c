/*
 * Stand-in for the xlog logging library behind com.evsafen.sdk.blog.BLog. It keeps the natives
 * BLog declares and does their work in plain C:
 *  - initBLLog records the log directory, name, level and the UpLoad object; writeBLog appends
 *    each line at or above that level, "[time][level][module] message", to <logDir>/<name>.log
 *    (and to stderr when the console is on);
 *  - monitorBLLog starts one background thread that every threadPoolSize seconds (BLog passes its
 *    log interval there; 5 when 0) closes the current file as <name>-<ms>.blog and hands each
 *    closed file to UpLoad.upload(path), deleting the files whose upload answered true;
 *  - initLogTrackSelf makes the track directory and keeps the library's own error lines there, in
 *    files of at most maxSize bytes, at most maxCount of them (none when either is 0);
 *  - initThreadPool4Log records the sizes; uploads run on the one monitor thread.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PATH_LEN 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject uploader;
static char log_dir[PATH_LEN];
static char log_name[256] = "blog";
static int log_level;
static int console_on;
static int interval_s = 5;
static int monitor_started;
static int pool_core, pool_max;

static char track_dir[PATH_LEN];
static int track_level, track_max_size, track_max_count, track_index;

static void mkdirs(const char *path) {
    char tmp[PATH_LEN];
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

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void stamp(char *buf, size_t n) {
    struct timeval tv;
    struct tm tm;
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    snprintf(buf, n, "%04d-%02d-%02d %02d:%02d:%02d.%03d", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
             tm.tm_hour, tm.tm_min, tm.tm_sec, (int) (tv.tv_usec / 1000));
}

/* The library's own error lines, into the track directory; called with lock held. */
static void track(int level, const char *fmt, ...) {
    if (!track_dir[0] || track_max_size <= 0 || track_max_count <= 0 || level < track_level) {
        return;
    }
    char path[PATH_LEN + 32], ts[32], line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    stamp(ts, sizeof ts);
    snprintf(path, sizeof path, "%s/track-%d.log", track_dir, track_index);
    struct stat st;
    if (stat(path, &st) == 0 && st.st_size + (off_t) strlen(line) + 40 > track_max_size) {
        track_index = (track_index + 1) % track_max_count;
        snprintf(path, sizeof path, "%s/track-%d.log", track_dir, track_index);
        unlink(path);
    }
    FILE *f = fopen(path, "a");
    if (f) {
        fprintf(f, "[%s][%d] %s\n", ts, level, line);
        fclose(f);
    }
}

static void current_path(char *buf, size_t n) {
    snprintf(buf, n, "%s/%s.log", log_dir, log_name);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_blog_BLog_initThreadPool4Log(JNIEnv *env, jclass cls, jint core, jint max) {
    pthread_mutex_lock(&lock);
    pool_core = core;
    pool_max = max;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_blog_BLog_initLogTrackSelf(JNIEnv *env, jclass cls, jstring path,
                                                                       jint level, jint max_size, jint max_count) {
    if (path == NULL) {
        return;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    snprintf(track_dir, sizeof track_dir, "%s", p);
    track_level = level;
    track_max_size = max_size;
    track_max_count = max_count;
    track_index = 0;
    if (max_size > 0 && max_count > 0) {
        mkdirs(track_dir);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_blog_BLog_initBLLog(JNIEnv *env, jclass cls, jint appender_mode,
        jstring pre_name, jint level, jboolean console, jboolean file_on, jstring dir, jstring internal_dir,
        jint thread_pool_size, jint buffer_size, jint read_buff_size, jint delete_days, jint delete_size,
        jint report_delay_ms, jboolean dump_toast, jobject up) {
    if (dir == NULL) {
        return -1;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    if (d == NULL) {
        return -1;
    }
    const char *n = pre_name ? (*env)->GetStringUTFChars(env, pre_name, NULL) : NULL;
    pthread_mutex_lock(&lock);
    (*env)->GetJavaVM(env, &vm);
    snprintf(log_dir, sizeof log_dir, "%s", d);
    if (n && n[0]) {
        snprintf(log_name, sizeof log_name, "%s", n);
    }
    log_level = level;
    console_on = console;
    interval_s = thread_pool_size > 0 ? thread_pool_size : 5;
    if (uploader) {
        (*env)->DeleteGlobalRef(env, uploader);
    }
    uploader = up ? (*env)->NewGlobalRef(env, up) : NULL;
    mkdirs(log_dir);
    pthread_mutex_unlock(&lock);
    if (n) {
        (*env)->ReleaseStringUTFChars(env, pre_name, n);
    }
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_blog_BLog_writeBLog(JNIEnv *env, jclass cls, jint level,
                                                                jstring module, jstring message) {
    if (message == NULL) {
        return;
    }
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    if (m == NULL) {
        return;
    }
    const char *mod = module ? (*env)->GetStringUTFChars(env, module, NULL) : NULL;
    char ts[32], path[PATH_LEN + 300];
    stamp(ts, sizeof ts);
    pthread_mutex_lock(&lock);
    if (log_dir[0] && level >= log_level) {
        current_path(path, sizeof path);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "[%s][%d][%s] %s\n", ts, level, mod ? mod : "", m);
            fclose(f);
        } else {
            track(6, "open %s failed: %s", path, strerror(errno));
        }
        if (console_on) {
            fprintf(stderr, "[%s][%d][%s] %s\n", ts, level, mod ? mod : "", m);
        }
    }
    pthread_mutex_unlock(&lock);
    if (mod) {
        (*env)->ReleaseStringUTFChars(env, module, mod);
    }
    (*env)->ReleaseStringUTFChars(env, message, m);
}

/* Closes the current file and uploads every closed file; runs on the monitor thread. */
static void rotate_and_upload(JNIEnv *env) {
    char path[PATH_LEN + 300], closed[PATH_LEN + 300], dir[PATH_LEN], prefix[300];
    jobject up;
    pthread_mutex_lock(&lock);
    current_path(path, sizeof path);
    struct stat st;
    if (stat(path, &st) == 0 && st.st_size > 0) {
        snprintf(closed, sizeof closed, "%s/%s-%lld.blog", log_dir, log_name, now_ms());
        if (rename(path, closed) != 0) {
            track(6, "rename %s failed: %s", path, strerror(errno));
        }
    }
    snprintf(dir, sizeof dir, "%s", log_dir);
    snprintf(prefix, sizeof prefix, "%s-", log_name);
    up = uploader ? (*env)->NewLocalRef(env, uploader) : NULL;
    pthread_mutex_unlock(&lock);
    if (up == NULL) {
        return;
    }
    jclass c = (*env)->GetObjectClass(env, up);
    jmethodID upload = (*env)->GetMethodID(env, c, "upload", "(Ljava/lang/String;)Z");
    DIR *dp = upload ? opendir(dir) : NULL;
    if (dp) {
        struct dirent *e;
        size_t plen = strlen(prefix);
        while ((e = readdir(dp)) != NULL) {
            size_t len = strlen(e->d_name);
            if (strncmp(e->d_name, prefix, plen) != 0 || len < 5 || strcmp(e->d_name + len - 5, ".blog") != 0) {
                continue;
            }
            snprintf(closed, sizeof closed, "%s/%s", dir, e->d_name);
            jstring jpath = (*env)->NewStringUTF(env, closed);
            jboolean ok = jpath ? (*env)->CallBooleanMethod(env, up, upload, jpath) : JNI_FALSE;
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                ok = JNI_FALSE;
            }
            if (jpath) {
                (*env)->DeleteLocalRef(env, jpath);
            }
            if (ok) {
                unlink(closed);
            } else {
                pthread_mutex_lock(&lock);
                track(6, "upload %s failed", closed);
                pthread_mutex_unlock(&lock);
            }
        }
        closedir(dp);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, up);
}

static void *monitor(void *arg) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        int s;
        pthread_mutex_lock(&lock);
        s = interval_s;
        pthread_mutex_unlock(&lock);
        sleep((unsigned) s);
        rotate_and_upload(env);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_blog_BLog_monitorBLLog(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int start = !monitor_started && vm != NULL;
    if (start) {
        monitor_started = 1;
    }
    pthread_mutex_unlock(&lock);
    if (start) {
        pthread_t t;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &attr, monitor, NULL) != 0) {
            pthread_mutex_lock(&lock);
            monitor_started = 0;
            track(6, "monitor thread failed");
            pthread_mutex_unlock(&lock);
        }
        pthread_attr_destroy(&attr);
    }
}

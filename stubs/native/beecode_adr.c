/*
 * Stand-in for the code detector library beecode_adr behind com.syletix.CodeDetector. The
 * detector engine is outside code and no decoding can be done here, so it answers as a detector
 * that finds no code in the frame: distinguish gives an empty String[][]. It keeps what the Java
 * hands it per detector (size, pixel type, downgrade mode, config, region, save directory; the
 * detector's slot is kept in mNativeCodeDetectorID), and when asked to save the frame (third
 * argument) with a save directory set, writes the frame's bytes to <dir>/frame-<ms>.raw.
 * release() frees the detector's slot.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#define SLOTS 64
#define PIXEL_TYPE_NV21 (('1' << 24) | ('2' << 16) | ('V' << 8) | 'N')

typedef struct {
    int used;
    int width, height, pixel_type, downgrade;
    int roi_x, roi_y, roi_w, roi_h;
    char *config;
    char save_path[1024];
} detector;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static detector slots[SLOTS];

static jfieldID id_field(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "mNativeCodeDetectorID", "I");
    (*env)->DeleteLocalRef(env, c);
    if (f == NULL) {
        (*env)->ExceptionClear(env);
    }
    return f;
}

/* The detector of this object, made when missing; NULL when all slots are taken. Lock held. */
static detector *get(JNIEnv *env, jobject self, int create) {
    jfieldID f = id_field(env, self);
    if (f == NULL) {
        return NULL;
    }
    int id = (*env)->GetIntField(env, self, f);
    if (id > 0 && id <= SLOTS && slots[id - 1].used) {
        return &slots[id - 1];
    }
    if (!create) {
        return NULL;
    }
    for (int i = 0; i < SLOTS; i++) {
        if (!slots[i].used) {
            memset(&slots[i], 0, sizeof slots[i]);
            slots[i].used = 1;
            slots[i].pixel_type = PIXEL_TYPE_NV21;
            (*env)->SetIntField(env, self, f, i + 1);
            return &slots[i];
        }
    }
    return NULL;
}

static void init(JNIEnv *env, jobject self, jint w, jint h, jint type, int downgrade) {
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 1);
    if (d) {
        d->width = w;
        d->height = h;
        d->pixel_type = type;
        d->downgrade = downgrade;
        d->roi_x = d->roi_y = 0;
        d->roi_w = w;
        d->roi_h = h;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_init(JNIEnv *env, jobject self, jint w, jint h) {
    init(env, self, w, h, PIXEL_TYPE_NV21, 0);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_initDowngrade(JNIEnv *env, jobject self, jint w, jint h) {
    init(env, self, w, h, PIXEL_TYPE_NV21, 1);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_initByPixelType(JNIEnv *env, jobject self, jint w, jint h, jint type) {
    init(env, self, w, h, type, 0);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_initByPixelTypeDowngrade(JNIEnv *env, jobject self, jint w, jint h, jint type) {
    init(env, self, w, h, type, 1);
}

JNIEXPORT jboolean JNICALL Java_com_syletix_CodeDetector_initConfig(JNIEnv *env, jobject self, jstring config) {
    if (config == NULL) {
        return JNI_FALSE;
    }
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    if (c == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 1);
    if (d) {
        free(d->config);
        d->config = strdup(c);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, config, c);
    return d != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_setROI(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 1);
    if (d) {
        d->roi_x = x;
        d->roi_y = y;
        d->roi_w = w;
        d->roi_h = h;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_setSavePath(JNIEnv *env, jobject self, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 1);
    if (d) {
        snprintf(d->save_path, sizeof d->save_path, "%s", p ? p : "");
    }
    pthread_mutex_unlock(&lock);
    if (p) {
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_syletix_CodeDetector_distinguish(JNIEnv *env, jobject self, jbyteArray img,
                                                                         jint size, jboolean save) {
    char dir[1024] = "";
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 0);
    if (d && save) {
        snprintf(dir, sizeof dir, "%s", d->save_path);
    }
    pthread_mutex_unlock(&lock);
    if (dir[0] && img != NULL) {
        jsize n = (*env)->GetArrayLength(env, img);
        if (size > 0 && size < n) {
            n = size;
        }
        jbyte *data = (*env)->GetByteArrayElements(env, img, NULL);
        if (data) {
            char path[1100];
            struct timeval tv;
            gettimeofday(&tv, NULL);
            mkdir(dir, 0700);
            snprintf(path, sizeof path, "%s/frame-%lld.raw", dir, (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000);
            FILE *f = fopen(path, "wb");
            if (f) {
                fwrite(data, 1, (size_t) n, f);
                fclose(f);
            }
            (*env)->ReleaseByteArrayElements(env, img, data, JNI_ABORT);
        }
    }
    jclass row = (*env)->FindClass(env, "[Ljava/lang/String;");
    if (row == NULL) {
        return NULL;
    }
    return (*env)->NewObjectArray(env, 0, row, NULL);
}

JNIEXPORT void JNICALL Java_com_syletix_CodeDetector_release(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    detector *d = get(env, self, 0);
    if (d) {
        free(d->config);
        memset(d, 0, sizeof *d);
        jfieldID f = id_field(env, self);
        if (f) {
            (*env)->SetIntField(env, self, f, 0);
        }
    }
    pthread_mutex_unlock(&lock);
}

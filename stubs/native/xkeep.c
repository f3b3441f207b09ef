/*
 * Stand-in for the xkeep library behind com.evsafen.sdk.xkeep.XKeep (XKeepInt, XKeepLong,
 * XKeepStr): one small memory-mapped file per key, so values outlive the process. The file is
 * <pathParent>/xkeep/<key> (the key already carries XKeep's "-int", "-Long" or "-str" suffix),
 * capacity bytes long, and holds a 16-byte header ("XKP1", the type 'I', 'L' or 'S', the string
 * length, a set flag) and then the value. Status codes are those XKeep.checkStatus knows: 0 ok, -1 capacity
 * under 4 KB, -2 capacity not a multiple of 4 KB, -3 file or map failed (also: key not
 * initialised), -4 file of another format, -5 null argument, -10 string longer than the capacity.
 * A key read before its init, or a string never put, gives 0 or null.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define CAP_UNIT 4096
#define HEADER 16

typedef struct entry {
    char *key;
    char type;
    unsigned char *map;
    size_t cap;
    struct entry *next;
} entry;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *entries;

static entry *find(const char *key, char type) {
    for (entry *e = entries; e; e = e->next) {
        if (e->type == type && strcmp(e->key, key) == 0) {
            return e;
        }
    }
    return NULL;
}

static int open_map(const char *dir, const char *key, char type, jint capacity) {
    if (capacity < CAP_UNIT) {
        return -1;
    }
    if (capacity % CAP_UNIT != 0) {
        return -2;
    }
    if (find(key, type)) {
        return 0;
    }
    char path[2048];
    snprintf(path, sizeof path, "%s/xkeep", dir);
    mkdir(path, 0700);
    snprintf(path, sizeof path, "%s/xkeep/%s", dir, key);
    int fd = open(path, O_RDWR | O_CREAT, 0600);
    if (fd < 0) {
        return -3;
    }
    struct stat st;
    if (fstat(fd, &st) != 0) {
        close(fd);
        return -3;
    }
    size_t cap = (size_t) capacity;
    if ((size_t) st.st_size > cap) {
        cap = (size_t) st.st_size;
    }
    if ((size_t) st.st_size < cap && ftruncate(fd, (off_t) cap) != 0) {
        close(fd);
        return -3;
    }
    unsigned char *map = mmap(NULL, cap, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    close(fd);
    if (map == MAP_FAILED) {
        return -3;
    }
    if (memcmp(map, "XKP1", 4) == 0) {
        if (map[4] != (unsigned char) type) {
            munmap(map, cap);
            return -4;
        }
    } else {
        for (size_t i = 0; i < HEADER; i++) {
            if (map[i] != 0) {
                munmap(map, cap);
                return -4;
            }
        }
        memset(map, 0, cap);
        memcpy(map, "XKP1", 4);
        map[4] = (unsigned char) type;
    }
    entry *e = calloc(1, sizeof *e);
    if (e == NULL || (e->key = strdup(key)) == NULL) {
        free(e);
        munmap(map, cap);
        return -3;
    }
    e->type = type;
    e->map = map;
    e->cap = cap;
    e->next = entries;
    entries = e;
    return 0;
}

static jint init(JNIEnv *env, jstring jdir, jstring jkey, jint capacity, char type) {
    if (jdir == NULL || jkey == NULL) {
        return -5;
    }
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    jint status = -5;
    if (dir && key) {
        pthread_mutex_lock(&lock);
        status = open_map(dir, key, type, capacity);
        pthread_mutex_unlock(&lock);
    }
    if (dir) {
        (*env)->ReleaseStringUTFChars(env, jdir, dir);
    }
    if (key) {
        (*env)->ReleaseStringUTFChars(env, jkey, key);
    }
    return status;
}

/* Finds the key's entry and takes the lock; NULL (lock not held) when the key is unknown. */
static entry *lookup(JNIEnv *env, jstring jkey, char type) {
    if (jkey == NULL) {
        return NULL;
    }
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (key == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    entry *e = find(key, type);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (e == NULL) {
        pthread_mutex_unlock(&lock);
    }
    return e;
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepInitInt(JNIEnv *env, jclass c, jstring dir, jstring key, jint cap) {
    return init(env, dir, key, cap, 'I');
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepInitLongLong(JNIEnv *env, jclass c, jstring dir, jstring key, jint cap) {
    return init(env, dir, key, cap, 'L');
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepInitStr(JNIEnv *env, jclass c, jstring dir, jstring key, jint cap) {
    return init(env, dir, key, cap, 'S');
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepPutInt(JNIEnv *env, jclass c, jstring key, jint value) {
    if (key == NULL) {
        return -5;
    }
    entry *e = lookup(env, key, 'I');
    if (e == NULL) {
        return -3;
    }
    int32_t v = value;
    memcpy(e->map + HEADER, &v, sizeof v);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepGetInt(JNIEnv *env, jclass c, jstring key) {
    entry *e = lookup(env, key, 'I');
    if (e == NULL) {
        return 0;
    }
    int32_t v;
    memcpy(&v, e->map + HEADER, sizeof v);
    pthread_mutex_unlock(&lock);
    return v;
}

/* Adds one to the stored int and gives the new value. */
JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepAutoIncrementInt(JNIEnv *env, jclass c, jstring key) {
    entry *e = lookup(env, key, 'I');
    if (e == NULL) {
        return 0;
    }
    int32_t v;
    memcpy(&v, e->map + HEADER, sizeof v);
    v = (int32_t) ((uint32_t) v + 1u);
    memcpy(e->map + HEADER, &v, sizeof v);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepPutLongLong(JNIEnv *env, jclass c, jstring key, jlong value) {
    if (key == NULL) {
        return -5;
    }
    entry *e = lookup(env, key, 'L');
    if (e == NULL) {
        return -3;
    }
    int64_t v = value;
    memcpy(e->map + HEADER, &v, sizeof v);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepGetLongLong(JNIEnv *env, jclass c, jstring key) {
    entry *e = lookup(env, key, 'L');
    if (e == NULL) {
        return 0;
    }
    int64_t v;
    memcpy(&v, e->map + HEADER, sizeof v);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepPutStr(JNIEnv *env, jclass c, jstring key, jstring value) {
    if (key == NULL || value == NULL) {
        return -5;
    }
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    if (s == NULL) {
        return -5;
    }
    size_t len = strlen(s);
    jint status;
    entry *e = lookup(env, key, 'S');
    if (e == NULL) {
        status = -3;
    } else {
        if (len > e->cap - HEADER) {
            status = -10;
        } else {
            uint32_t l = (uint32_t) len;
            memcpy(e->map + HEADER, s, len);
            memcpy(e->map + 8, &l, sizeof l);
            e->map[12] = 1;
            status = 0;
        }
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, value, s);
    return status;
}

JNIEXPORT jstring JNICALL Java_com_evsafen_sdk_xkeep_XKeep_xkeepGetStr(JNIEnv *env, jclass c, jstring key) {
    entry *e = lookup(env, key, 'S');
    if (e == NULL) {
        return NULL;
    }
    if (e->map[12] == 0) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    uint32_t l;
    memcpy(&l, e->map + 8, sizeof l);
    if (l > e->cap - HEADER) {
        l = 0;
    }
    char *copy = malloc((size_t) l + 1);
    if (copy) {
        memcpy(copy, e->map + HEADER, l);
        copy[l] = 0;
    }
    pthread_mutex_unlock(&lock);
    if (copy == NULL) {
        return NULL;
    }
    jstring s = (*env)->NewStringUTF(env, copy);
    free(copy);
    return s;
}

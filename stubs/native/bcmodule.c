/*
 * Stand-in for the barcode library bcmodule behind
 * com.obdetro.react.modules.qrcode.BarcodeModule (RNXBarcodeManager), working in the module's
 * work directory (the path argument):
 *  - saveContent(bytes, path) stores the content the server gave in <path>/bc_content; the bytes
 *    "delete" remove it; empty bytes or a null path are refused (false);
 *  - getContent(path, id, metadata) gives the stored content back, or null when none is stored;
 *  - genBarcode(id, path, serverSeconds) makes an 18-digit code from the stored content, the id
 *    and the minute of the server time (FNV-1a 64 hashes, so the code changes each minute). A
 *    non-digit or empty id answers "error -1", missing content "error -2" (BarcodeModule takes the
 *    number as the error code).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CONTENT_FILE "bc_content"
#define MAX_CONTENT (1 << 20)

static void content_path(char *buf, size_t n, const char *dir) {
    snprintf(buf, n, "%s/%s", dir, CONTENT_FILE);
}

/* Reads the stored content; returns its length, or -1 when there is none. *out is malloc'd. */
static long read_content(const char *dir, unsigned char **out) {
    char path[2048];
    content_path(path, sizeof path, dir);
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    unsigned char *buf = malloc(MAX_CONTENT);
    long len = buf ? (long) fread(buf, 1, MAX_CONTENT, f) : -1;
    fclose(f);
    if (len <= 0) {
        free(buf);
        return -1;
    }
    *out = buf;
    return len;
}

static uint64_t fnv1a(uint64_t h, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jstring JNICALL Java_com_obdetro_react_modules_qrcode_BarcodeModule_genBarcode(JNIEnv *env, jclass cls,
        jstring jid, jstring jpath, jint timesn) {
    if (jpath == NULL) {
        return (*env)->NewStringUTF(env, "error -2: no work directory");
    }
    const char *id = jid ? (*env)->GetStringUTFChars(env, jid, NULL) : NULL;
    int id_ok = id != NULL && id[0] != 0;
    for (const char *p = id; id_ok && *p; p++) {
        if (*p < '0' || *p > '9') {
            id_ok = 0;
        }
    }
    if (!id_ok) {
        if (id) {
            (*env)->ReleaseStringUTFChars(env, jid, id);
        }
        return (*env)->NewStringUTF(env, "error -1: bad id");
    }
    const char *dir = (*env)->GetStringUTFChars(env, jpath, NULL);
    unsigned char *content = NULL;
    long len = dir ? read_content(dir, &content) : -1;
    if (dir) {
        (*env)->ReleaseStringUTFChars(env, jpath, dir);
    }
    if (len < 0) {
        (*env)->ReleaseStringUTFChars(env, jid, id);
        return (*env)->NewStringUTF(env, "error -2: no content");
    }
    uint32_t minute = (uint32_t) timesn / 60u;
    unsigned char m[4] = {(unsigned char) (minute >> 24), (unsigned char) (minute >> 16),
                          (unsigned char) (minute >> 8), (unsigned char) minute};
    uint64_t h1 = fnv1a(14695981039346656037ULL, content, (size_t) len);
    h1 = fnv1a(h1, (const unsigned char *) id, strlen(id));
    h1 = fnv1a(h1, m, sizeof m);
    uint64_t h2 = fnv1a(h1 ^ 0x9e3779b97f4a7c15ULL, m, sizeof m);
    h2 = fnv1a(h2, content, (size_t) len);
    free(content);
    (*env)->ReleaseStringUTFChars(env, jid, id);
    char code[32];
    snprintf(code, sizeof code, "%09llu%09llu", (unsigned long long) (h1 % 1000000000ULL),
             (unsigned long long) (h2 % 1000000000ULL));
    return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jboolean JNICALL Java_com_obdetro_react_modules_qrcode_BarcodeModule_saveContent(JNIEnv *env, jclass cls,
        jbyteArray bytes, jstring jpath) {
    if (bytes == NULL || jpath == NULL) {
        return JNI_FALSE;
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    if (n <= 0 || n > MAX_CONTENT) {
        return JNI_FALSE;
    }
    const char *dir = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (dir == NULL) {
        return JNI_FALSE;
    }
    char path[2048], tmp[2100];
    content_path(path, sizeof path, dir);
    (*env)->ReleaseStringUTFChars(env, jpath, dir);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data == NULL) {
        return JNI_FALSE;
    }
    jboolean ok = JNI_FALSE;
    if (n == 6 && memcmp(data, "delete", 6) == 0) {
        ok = (unlink(path) == 0 || access(path, F_OK) != 0) ? JNI_TRUE : JNI_FALSE;
    } else {
        snprintf(tmp, sizeof tmp, "%s.tmp", path);
        FILE *f = fopen(tmp, "wb");
        if (f) {
            size_t w = fwrite(data, 1, (size_t) n, f);
            int closed = fclose(f);
            ok = (w == (size_t) n && closed == 0 && rename(tmp, path) == 0) ? JNI_TRUE : JNI_FALSE;
            if (!ok) {
                unlink(tmp);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_obdetro_react_modules_qrcode_BarcodeModule_getContent(JNIEnv *env, jclass cls,
        jstring jpath, jstring jid, jstring metadata) {
    if (jpath == NULL) {
        return NULL;
    }
    const char *dir = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (dir == NULL) {
        return NULL;
    }
    unsigned char *content = NULL;
    long len = read_content(dir, &content);
    (*env)->ReleaseStringUTFChars(env, jpath, dir);
    if (len < 0) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) content);
    }
    free(content);
    return out;
}

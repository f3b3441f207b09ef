/*
 * Stand-in for the HTTP DNS library httpdns_adr behind com.evsafen.sdk.network.HttpDns. There is
 * no HTTP DNS server here, so getIps resolves the name with the system resolver (getaddrinfo) and
 * answers as HttpDns expects, {"ips":["addr",...],"httpDns":false}, "httpDns" false because the
 * answer did not come from an HTTP DNS server; a name that does not resolve, or an excluded host,
 * gives {"ips":[]} (HttpDns then asks the system itself). Answers are cached for 60 seconds;
 * expireAllCache empties the cache; addExcludeHost/removeExcludeHost keep the excluded hosts; init
 * records the directory and app id.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>

#define CACHE_SIZE 64
#define EXCLUDE_SIZE 128
#define HOST_LEN 256
#define IPS_LEN 1024
#define TTL_S 60

typedef struct {
    char host[HOST_LEN];
    char ips[IPS_LEN];
    time_t at;
} cache_entry;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dir_path[1024];
static int app_id;
static cache_entry cache[CACHE_SIZE];
static int cache_next;
static char excluded[EXCLUDE_SIZE][HOST_LEN];

static int is_excluded(const char *host) {
    for (int i = 0; i < EXCLUDE_SIZE; i++) {
        if (excluded[i][0] && strcasecmp(excluded[i], host) == 0) {
            return 1;
        }
    }
    return 0;
}

/* Fills out with the JSON array body ("a","b"); empty when the name does not resolve. */
static void resolve(const char *host, char *out, size_t n) {
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    out[0] = 0;
    if (getaddrinfo(host, NULL, &hints, &res) != 0) {
        return;
    }
    size_t used = 0;
    for (struct addrinfo *ai = res; ai; ai = ai->ai_next) {
        char addr[INET6_ADDRSTRLEN];
        const void *src;
        if (ai->ai_family == AF_INET) {
            src = &((struct sockaddr_in *) ai->ai_addr)->sin_addr;
        } else if (ai->ai_family == AF_INET6) {
            src = &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr;
        } else {
            continue;
        }
        if (inet_ntop(ai->ai_family, src, addr, sizeof addr) == NULL) {
            continue;
        }
        char quoted[INET6_ADDRSTRLEN + 4];
        snprintf(quoted, sizeof quoted, "\"%s\"", addr);
        if (strstr(out, quoted) != NULL) {
            continue;
        }
        size_t len = strlen(quoted) + (used ? 1 : 0);
        if (used + len + 1 > n) {
            break;
        }
        used += (size_t) snprintf(out + used, n - used, "%s%s", used ? "," : "", quoted);
    }
    freeaddrinfo(res);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_network_HttpDns_init(JNIEnv *env, jclass cls, jstring dir, jint appId) {
    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    pthread_mutex_lock(&lock);
    snprintf(dir_path, sizeof dir_path, "%s", d ? d : "");
    app_id = appId;
    pthread_mutex_unlock(&lock);
    if (d) {
        (*env)->ReleaseStringUTFChars(env, dir, d);
    }
}

JNIEXPORT jstring JNICALL Java_com_evsafen_sdk_network_HttpDns_getIps(JNIEnv *env, jclass cls, jstring jhost) {
    char ips[IPS_LEN] = "", json[IPS_LEN + 32];
    const char *host = jhost ? (*env)->GetStringUTFChars(env, jhost, NULL) : NULL;
    if (host == NULL || host[0] == 0 || strlen(host) >= HOST_LEN) {
        if (host) {
            (*env)->ReleaseStringUTFChars(env, jhost, host);
        }
        return (*env)->NewStringUTF(env, "{\"ips\":[]}");
    }
    int found = 0, skip;
    time_t now = time(NULL);
    pthread_mutex_lock(&lock);
    skip = is_excluded(host);
    for (int i = 0; !skip && i < CACHE_SIZE; i++) {
        if (cache[i].host[0] && strcasecmp(cache[i].host, host) == 0 && now - cache[i].at < TTL_S) {
            snprintf(ips, sizeof ips, "%s", cache[i].ips);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!skip && !found) {
        resolve(host, ips, sizeof ips);
        if (ips[0]) {
            pthread_mutex_lock(&lock);
            cache_entry *e = &cache[cache_next];
            cache_next = (cache_next + 1) % CACHE_SIZE;
            snprintf(e->host, sizeof e->host, "%s", host);
            snprintf(e->ips, sizeof e->ips, "%s", ips);
            e->at = now;
            pthread_mutex_unlock(&lock);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (skip || !ips[0]) {
        return (*env)->NewStringUTF(env, "{\"ips\":[]}");
    }
    snprintf(json, sizeof json, "{\"ips\":[%s],\"httpDns\":false}", ips);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_network_HttpDns_expireAllCache(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    memset(cache, 0, sizeof cache);
    cache_next = 0;
    pthread_mutex_unlock(&lock);
}

static void change_excluded(JNIEnv *env, jobjectArray hosts, int add) {
    if (hosts == NULL) {
        return;
    }
    jsize count = (*env)->GetArrayLength(env, hosts);
    for (jsize i = 0; i < count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, hosts, i);
        if (s == NULL) {
            continue;
        }
        const char *h = (*env)->GetStringUTFChars(env, s, NULL);
        if (h && h[0] && strlen(h) < HOST_LEN) {
            pthread_mutex_lock(&lock);
            int free_slot = -1;
            for (int j = 0; j < EXCLUDE_SIZE; j++) {
                if (excluded[j][0] && strcasecmp(excluded[j], h) == 0) {
                    if (!add) {
                        excluded[j][0] = 0;
                    }
                    free_slot = -2;
                    break;
                }
                if (!excluded[j][0] && free_slot == -1) {
                    free_slot = j;
                }
            }
            if (add && free_slot >= 0) {
                snprintf(excluded[free_slot], HOST_LEN, "%s", h);
            }
            pthread_mutex_unlock(&lock);
        }
        if (h) {
            (*env)->ReleaseStringUTFChars(env, s, h);
        }
        (*env)->DeleteLocalRef(env, s);
    }
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_network_HttpDns_addExcludeHost(JNIEnv *env, jclass cls, jobjectArray hosts) {
    change_excluded(env, hosts, 1);
}

JNIEXPORT void JNICALL Java_com_evsafen_sdk_network_HttpDns_removeExcludeHost(JNIEnv *env, jclass cls, jobjectArray hosts) {
    change_excluded(env, hosts, 0);
}

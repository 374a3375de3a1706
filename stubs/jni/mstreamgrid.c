/* Stand-in for the grid streaming engine libmstreamgrid (natives of kr.co.belrator.mstreamgrid.Streaming), which only exists for Android devices: answers from the grid JSON it is given, no network. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Polls of getStreamingInfo spent sending before the state reaches Complete. */
#define SEND_STEPS 6

enum { READY = 0, CONNECTING = 1, SENDING = 2, COMPLETE = 3, ABORT = 4 };

static int state = READY;
static int paused = 0;
static int step = 0;
static long long filesize = 0;

/* Finds "key": in a flat JSON object and returns a pointer to its value, or NULL. */
static const char *find_value(const char *json, const char *key)
{
    size_t len = strlen(key);
    const char *p = json;
    while ((p = strchr(p, '"')) != NULL) {
        if ((p == json || p[-1] != '\\') && strncmp(p + 1, key, len) == 0 && p[1 + len] == '"') {
            const char *q = p + 2 + len;
            while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r') q++;
            if (*q == ':') {
                q++;
                while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r') q++;
                return q;
            }
        }
        p++;
    }
    return NULL;
}

/* Writes one UTF-16 code unit as modified UTF-8, the encoding NewStringUTF takes. */
static char *put_unit(char *o, unsigned u)
{
    if (u != 0 && u < 0x80) {
        *o++ = (char)u;
    } else if (u < 0x800) {
        *o++ = (char)(0xC0 | (u >> 6));
        *o++ = (char)(0x80 | (u & 0x3F));
    } else {
        *o++ = (char)(0xE0 | (u >> 12));
        *o++ = (char)(0x80 | ((u >> 6) & 0x3F));
        *o++ = (char)(0x80 | (u & 0x3F));
    }
    return o;
}

/* Returns the unescaped string value of key (malloc'd), "" when absent or not a string. */
static char *get_string(const char *json, const char *key)
{
    const char *v = find_value(json, key);
    char *out = malloc(v ? strlen(v) * 3 + 1 : 1), *o = out;
    if (v && *v == '"') {
        for (v++; *v && *v != '"'; v++) {
            if (*v != '\\') { *o++ = *v; continue; }
            switch (*++v) {
            case 'b': *o++ = '\b'; break;
            case 'f': *o++ = '\f'; break;
            case 'n': *o++ = '\n'; break;
            case 'r': *o++ = '\r'; break;
            case 't': *o++ = '\t'; break;
            case 'u': {
                char hex[5] = {0};
                strncpy(hex, v + 1, 4);
                o = put_unit(o, (unsigned)strtoul(hex, NULL, 16));
                v += strlen(hex);
                break;
            }
            case '\0': v--; break;
            default: *o++ = *v; break; /* \" \\ \/ */
            }
        }
    }
    *o = '\0';
    return out;
}

/* Appends s to o as JSON string content. */
static char *put_escaped(char *o, const char *s)
{
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { *o++ = '\\'; *o++ = (char)c; }
        else if (c < 0x20) o += sprintf(o, "\\u%04x", c);
        else *o++ = (char)c;
    }
    return o;
}

JNIEXPORT jstring JNICALL
Java_kr_co_belrator_mstreamgrid_Streaming_startStreaming(JNIEnv *env, jobject self, jint threadCount, jstring gridJson)
{
    const char *json = gridJson ? (*env)->GetStringUTFChars(env, gridJson, NULL) : NULL;
    char *server = get_string(json ? json : "", "server");
    char *file = get_string(json ? json : "", "serverfilename");
    char *track = get_string(json ? json : "", "track");
    const char *size = json ? find_value(json, "filesize") : NULL;
    char *out = malloc(strlen(server) * 6 + strlen(file) * 6 + strlen(track) * 6 + 64), *o = out;
    (void)self;
    (void)threadCount;

    if (*server == '\0' || *file == '\0') {
        strcpy(out, "{\"err\":-2}"); /* StartCode.ErrParameter */
    } else {
        filesize = size ? strtoll(size[0] == '"' ? size + 1 : size, NULL, 10) : 0;
        state = CONNECTING;
        paused = 0;
        step = 0;
        o += sprintf(o, "{\"err\":0,\"url\":\"http://");
        o = put_escaped(o, server);
        *o++ = '/';
        o = put_escaped(o, file[0] == '/' ? file + 1 : file);
        o += sprintf(o, "\",\"subtitle\":\"");
        o = put_escaped(o, track);
        strcpy(o, "\"}");
    }
    if (json) (*env)->ReleaseStringUTFChars(env, gridJson, json);
    jstring ret = (*env)->NewStringUTF(env, out);
    free(server); free(file); free(track); free(out);
    return ret;
}

JNIEXPORT jint JNICALL
Java_kr_co_belrator_mstreamgrid_Streaming_stopStreaming(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    if (state == CONNECTING || state == SENDING) state = ABORT;
    paused = 0;
    return 0;
}

JNIEXPORT jint JNICALL
Java_kr_co_belrator_mstreamgrid_Streaming_pauseStreaming(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_kr_co_belrator_mstreamgrid_Streaming_resumeStreaming(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    paused = 0;
    return 0;
}

JNIEXPORT jstring JNICALL
Java_kr_co_belrator_mstreamgrid_Streaming_getStreamingInfo(JNIEnv *env, jobject self)
{
    char buf[640];
    (void)self;
    /* Each poll moves Connecting to Sending, then one step of the file, until Complete. */
    if (!paused) {
        if (state == CONNECTING) state = SENDING;
        else if (state == SENDING && ++step >= SEND_STEPS) state = COMPLETE;
    }
    long long received = state == COMPLETE ? filesize : filesize * step / SEND_STEPS;
    long long speed = state == SENDING && !paused ? filesize / SEND_STEPS * 2 : 0; /* polled every 500 ms */
    int active = state == SENDING || state == COMPLETE;
    snprintf(buf, sizeof buf,
             "{\"state\":%d,\"current_file_size\":%lld,\"speed\":%lld,\"remain_time\":%d,"
             "\"server_count\":%d,\"server_speed\":%lld,\"server_receive_size\":%lld,"
             "\"peer_count\":0,\"peer_speed\":0,\"peer_receive_size\":0,"
             "\"current_play_position\":0,\"current_rev_position\":%lld,"
             "\"gethash\":%s,\"getpeers\":false,\"getcrc\":%s,\"getplcount\":0}",
             state, received, speed, state == SENDING ? (SEND_STEPS - step + 1) / 2 : 0,
             active ? 1 : 0, speed, received, received,
             active ? "true" : "false", state == COMPLETE ? "true" : "false");
    return (*env)->NewStringUTF(env, buf);
}

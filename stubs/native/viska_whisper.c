/* Stand-in for whisper.cpp and its Silero VAD behind local/WhisperNative.kt (libviska_whisper), built by gcc for the JVM that runs the tests. */
/*
 * There are no model weights here. A "model" is a small text file whose first line is
 * "viska stand-in model <id>", optionally followed by key=value lines. The VAD detects speech by
 * signal energy (RMS per 32 ms window over a threshold read from the VAD file), and
 * "transcription" describes each stretch of speech it hears: "<lang> speech 1.2 s, level 0.31"
 * (duration and RMS level of the samples), with t0/t1 taken from the sample positions.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER "viska stand-in model "
#define SAMPLE_RATE 16000
#define WINDOW 512 /* 32 ms at 16 kHz, Silero's window */

typedef struct {
    char id[128];
    int threads;
    volatile int aborted;
} engine_t;

typedef struct {
    float threshold;    /* RMS above which a window counts as speech */
    int min_speech_ms;  /* shorter spans are dropped */
    int min_silence_ms; /* shorter gaps are bridged */
} vad_t;

/* "0.015" as a float, read the same whatever the C locale's decimal point. */
static float parse_decimal(const char *s) {
    double v = 0, scale = 1;
    int point = 0;
    for (; (*s >= '0' && *s <= '9') || (*s == '.' && !point); s++) {
        if (*s == '.') point = 1;
        else if (point) v += (*s - '0') * (scale /= 10);
        else v = v * 10 + (*s - '0');
    }
    return (float) v;
}

/* Reads the model file; returns 0 and fills id (and the VAD keys, when vad is given) if it starts with HEADER. */
static int read_model(JNIEnv *env, jstring path, char *id, size_t id_len, vad_t *vad) {
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    char line[256];
    int ok = fgets(line, sizeof line, f) != NULL && strncmp(line, HEADER, strlen(HEADER)) == 0;
    if (ok) {
        line[strcspn(line, "\r\n")] = 0;
        snprintf(id, id_len, "%s", line + strlen(HEADER));
        while (vad != NULL && fgets(line, sizeof line, f) != NULL) {
            int iv;
            if (strncmp(line, "threshold=", 10) == 0) vad->threshold = parse_decimal(line + 10);
            else if (sscanf(line, "min_speech_ms=%d", &iv) == 1) vad->min_speech_ms = iv;
            else if (sscanf(line, "min_silence_ms=%d", &iv) == 1) vad->min_silence_ms = iv;
        }
    }
    fclose(f);
    return ok;
}

/* Square root by Newton's method, so the library needs nothing from libm. */
static double root(double v) {
    if (v <= 0) return 0;
    double r = v > 1 ? v : 1;
    for (int i = 0; i < 60; i++) r = 0.5 * (r + v / r);
    return r;
}

static double rms(const float *x, int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) sum += (double) x[i] * x[i];
    return n > 0 ? root(sum / n) : 0;
}

/*
 * Speech spans as sample index pairs [start, end) into spans (room for n / WINDOW + 1 pairs);
 * returns the number of pairs.
 */
static int speech_spans(const vad_t *v, const float *x, int n, int *spans) {
    int count = 0, start = -1, last_end = -1;
    int min_gap = v->min_silence_ms * SAMPLE_RATE / 1000;
    int min_len = v->min_speech_ms * SAMPLE_RATE / 1000;
    for (int at = 0; at < n; at += WINDOW) {
        int len = n - at < WINDOW ? n - at : WINDOW;
        if (rms(x + at, len) >= v->threshold) {
            if (start < 0) {
                /* A gap shorter than min_silence_ms joins this window to the previous span. */
                if (count > 0 && at - last_end < min_gap) {
                    count--;
                    start = spans[2 * count];
                } else {
                    start = at;
                }
            }
            last_end = at + len;
        } else if (start >= 0) {
            spans[2 * count] = start;
            spans[2 * count + 1] = last_end;
            count++;
            start = -1;
        }
    }
    if (start >= 0) {
        spans[2 * count] = start;
        spans[2 * count + 1] = last_end;
        count++;
    }
    int kept = 0;
    for (int i = 0; i < count; i++) {
        if (spans[2 * i + 1] - spans[2 * i] < min_len) continue;
        spans[2 * kept] = spans[2 * i];
        spans[2 * kept + 1] = spans[2 * i + 1];
        kept++;
    }
    return kept;
}

/*
 * Copies pcm into *x and finds its speech spans with v into *spans; the caller frees both.
 * Returns the number of spans, or -1 (nothing to free) when memory runs out.
 */
static int pcm_spans(JNIEnv *env, jfloatArray pcm, const vad_t *v, float **x, int **spans) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    *x = malloc((n > 0 ? n : 1) * sizeof **x);
    *spans = malloc((n / WINDOW + 1) * 2 * sizeof **spans);
    if (*x == NULL || *spans == NULL) {
        free(*x);
        free(*spans);
        return -1;
    }
    (*env)->GetFloatArrayRegion(env, pcm, 0, n, *x);
    return speech_spans(v, *x, n, *spans);
}

/* A non-negative value with one or two decimals ("1.2", "0.31"), always with a decimal point, whatever the locale. */
static void decimal(char *out, size_t len, double value, int places) {
    long scale = places == 2 ? 100 : 10;
    long v = (long) (value * scale + 0.5);
    snprintf(out, len, places == 2 ? "%ld.%02ld" : "%ld.%ld", v / scale, v % scale);
}

JNIEXPORT jlong JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeInit(JNIEnv *env, jobject thiz, jstring model_path, jint threads) {
    engine_t *e = calloc(1, sizeof *e);
    if (e == NULL) return 0;
    if (!read_model(env, model_path, e->id, sizeof e->id, NULL)) {
        free(e);
        return 0;
    }
    e->threads = threads;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jobjectArray JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeTranscribe(JNIEnv *env, jobject thiz, jlong handle, jfloatArray pcm,
                                                                 jstring language, jstring prompt) {
    engine_t *e = (engine_t *) (intptr_t) handle;
    jclass cls = (*env)->FindClass(env, "se/cylaria/viska/voice/local/LocalSegment");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;JJ)V");
    if (ctor == NULL) return NULL;
    if (e == NULL || pcm == NULL) return (*env)->NewObjectArray(env, 0, cls, NULL);
    e->aborted = 0;

    char lang[16] = "auto";
    if (language != NULL) {
        const char *l = (*env)->GetStringUTFChars(env, language, NULL);
        if (l != NULL) {
            snprintf(lang, sizeof lang, "%s", l);
            (*env)->ReleaseStringUTFChars(env, language, l);
        }
    }

    float *x;
    int *spans;
    /* Segments break where the speech pauses, as whisper's segments tend to. */
    vad_t split = {0.01f, 100, 500};
    int count = pcm_spans(env, pcm, &split, &x, &spans);
    if (count < 0) return (*env)->NewObjectArray(env, 0, cls, NULL);

    jobjectArray out = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; out != NULL && i < count && !e->aborted; i++) {
        int from = spans[2 * i], to = spans[2 * i + 1];
        char seconds[32], level[32], text[128];
        decimal(seconds, sizeof seconds, (double) (to - from) / SAMPLE_RATE, 1);
        decimal(level, sizeof level, rms(x + from, to - from), 2);
        snprintf(text, sizeof text, "%s speech %s s, level %s", lang, seconds, level);
        jstring s = (*env)->NewStringUTF(env, text);
        jobject seg = (*env)->NewObject(env, cls, ctor, s,
                                       (jlong) from * 1000 / SAMPLE_RATE, (jlong) to * 1000 / SAMPLE_RATE);
        (*env)->SetObjectArrayElement(env, out, i, seg);
        (*env)->DeleteLocalRef(env, seg);
        (*env)->DeleteLocalRef(env, s);
    }
    free(x);
    free(spans);
    /* An aborted run gives no segments, as whisper gives none after its abort callback fires. */
    if (out != NULL && e->aborted) return (*env)->NewObjectArray(env, 0, cls, NULL);
    return out;
}

JNIEXPORT void JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeAbort(JNIEnv *env, jobject thiz, jlong handle) {
    engine_t *e = (engine_t *) (intptr_t) handle;
    if (e != NULL) e->aborted = 1;
}

JNIEXPORT void JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeFree(JNIEnv *env, jobject thiz, jlong handle) {
    free((engine_t *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeVadInit(JNIEnv *env, jobject thiz, jstring vad_model_path) {
    vad_t *v = calloc(1, sizeof *v);
    char id[128];
    if (v == NULL) return 0;
    v->threshold = 0.01f;
    v->min_speech_ms = 250;
    v->min_silence_ms = 100;
    if (!read_model(env, vad_model_path, id, sizeof id, v)) {
        free(v);
        return 0;
    }
    return (jlong) (intptr_t) v;
}

JNIEXPORT jfloatArray JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeVadSpeech(JNIEnv *env, jobject thiz, jlong handle, jfloatArray pcm) {
    vad_t *v = (vad_t *) (intptr_t) handle;
    if (v == NULL || pcm == NULL) return NULL;
    float *x;
    int *spans;
    int count = pcm_spans(env, pcm, v, &x, &spans);
    if (count < 0) return NULL;
    /* Start/end pairs in seconds, as SpeechDetector expects. */
    jfloatArray out = (*env)->NewFloatArray(env, 2 * count);
    if (out != NULL) {
        for (int i = 0; i < 2 * count; i++) {
            jfloat t = (jfloat) spans[i] / SAMPLE_RATE;
            (*env)->SetFloatArrayRegion(env, out, i, 1, &t);
        }
    }
    free(x);
    free(spans);
    return out;
}

JNIEXPORT void JNICALL
Java_se_cylaria_viska_voice_local_WhisperNative_nativeVadFree(JNIEnv *env, jobject thiz, jlong handle) {
    free((vad_t *) (intptr_t) handle);
}

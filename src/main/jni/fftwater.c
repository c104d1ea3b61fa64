/*
 * Native side of com.jalteren.liquidlight.core.heightfields.FFTWater: an ocean heightfield made
 * by an inverse FFT of a Phillips wave spectrum, animated by the deep-water dispersion relation.
 * Heights are in grid units; the normals are those of the displaced grid.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define GRAVITY 9.81f
#define TWO_PI 6.28318530718f

typedef struct {
    int n;
    float length;
    float amplitude;
    float windX, windY;
    float extent;
    float *noiseReal, *noiseImag;
    float *h0Real, *h0Imag;
    float *omega;
    /* Spectrum of the heights and of their x and z slopes, transformed in place each frame. */
    float *hReal, *hImag, *dxReal, *dxImag, *dzReal, *dzImag;
} Water;

static float wave_number(const Water *w, int i)
{
    return TWO_PI * (i - w->n / 2) / w->length;
}

/* P(k) = A exp(-1 / (|k| L)^2) / |k|^4 (k^ . w^)^2, with L = |wind|^2 / g; zero at k = 0. */
static float phillips(const Water *w, float kx, float kz)
{
    float k2 = kx * kx + kz * kz;
    float wind = sqrtf(w->windX * w->windX + w->windY * w->windY);
    if (k2 == 0.0f || wind == 0.0f) {
        return 0.0f;
    }
    float largest = wind * wind / GRAVITY;
    float alignment = (kx * w->windX + kz * w->windY) / (sqrtf(k2) * wind);
    return w->amplitude * expf(-1.0f / (k2 * largest * largest)) / (k2 * k2) * alignment * alignment;
}

static void build_lookups(Water *w)
{
    int n = w->n;
    /* Whole multiples of this frequency repeat exactly every extent seconds. */
    float base = TWO_PI / w->extent;
    for (int m = 0; m < n; m++) {
        for (int j = 0; j < n; j++) {
            int i = m * n + j;
            float kx = wave_number(w, j), kz = wave_number(w, m);
            float scale = sqrtf(phillips(w, kx, kz) / 2.0f);
            w->h0Real[i] = w->noiseReal[i] * scale;
            w->h0Imag[i] = w->noiseImag[i] * scale;
            w->omega[i] = floorf(sqrtf(GRAVITY * sqrtf(kx * kx + kz * kz)) / base) * base;
        }
    }
}

/* In-place inverse FFT of count values spaced stride apart; count is a power of two. */
static void inverse_fft(float *re, float *im, int count, int stride)
{
    for (int i = 1, j = 0; i < count; i++) {
        int bit = count >> 1;
        for (; j & bit; bit >>= 1) {
            j ^= bit;
        }
        j |= bit;
        if (i < j) {
            float t = re[i * stride]; re[i * stride] = re[j * stride]; re[j * stride] = t;
            t = im[i * stride]; im[i * stride] = im[j * stride]; im[j * stride] = t;
        }
    }
    for (int size = 2; size <= count; size <<= 1) {
        float angle = TWO_PI / size;
        /* Each twiddle factor serves the same butterfly in every block of this size. */
        for (int k = 0; k < size / 2; k++) {
            float c = cosf(angle * k), s = sinf(angle * k);
            for (int start = 0; start < count; start += size) {
                int a = (start + k) * stride, b = (start + k + size / 2) * stride;
                float tr = re[b] * c - im[b] * s, ti = re[b] * s + im[b] * c;
                re[b] = re[a] - tr; im[b] = im[a] - ti;
                re[a] += tr; im[a] += ti;
            }
        }
    }
}

static void inverse_fft_2d(const Water *w, float *re, float *im)
{
    for (int row = 0; row < w->n; row++) {
        inverse_fft(re + row * w->n, im + row * w->n, w->n, 1);
    }
    for (int column = 0; column < w->n; column++) {
        inverse_fft(re + column, im + column, w->n, w->n);
    }
}

static void update(Water *w, float time, float *out, const float *base)
{
    int n = w->n;
    for (int m = 0; m < n; m++) {
        for (int j = 0; j < n; j++) {
            int i = m * n + j;
            int mirror = ((n - m) % n) * n + (n - j) % n;
            float c = cosf(w->omega[i] * time), s = sinf(w->omega[i] * time);
            /* h(k, t) = h0(k) e^(iwt) + conj(h0(-k)) e^(-iwt) */
            float re = (w->h0Real[i] + w->h0Real[mirror]) * c - (w->h0Imag[i] + w->h0Imag[mirror]) * s;
            float im = (w->h0Real[i] - w->h0Real[mirror]) * s + (w->h0Imag[i] - w->h0Imag[mirror]) * c;
            float kx = wave_number(w, j), kz = wave_number(w, m);
            w->hReal[i] = re;
            w->hImag[i] = im;
            /* The slope spectra are i k h(k, t). */
            w->dxReal[i] = -kx * im;
            w->dxImag[i] = kx * re;
            w->dzReal[i] = -kz * im;
            w->dzImag[i] = kz * re;
        }
    }
    inverse_fft_2d(w, w->hReal, w->hImag);
    inverse_fft_2d(w, w->dxReal, w->dxImag);
    inverse_fft_2d(w, w->dzReal, w->dzImag);

    /* Slopes per world unit become slopes per grid step. */
    float step = w->length / n;
    for (int v = 0; v <= n; v++) {
        for (int u = 0; u <= n; u++) {
            /* The wave numbers start at -n/2, which flips the sign of every other sample. The last
             * row and column repeat the first, so neighbouring tiles meet. */
            int i = (v % n) * n + u % n;
            float sign = ((u + v) & 1) ? -1.0f : 1.0f;
            float dx = sign * w->dxReal[i] * step, dz = sign * w->dzReal[i] * step;
            float norm = sqrtf(dx * dx + 1.0f + dz * dz);
            float *vertex = out + (v * (n + 1) + u) * 6;
            const float *from = base + (v * (n + 1) + u) * 6;
            vertex[0] = from[0];
            vertex[1] = from[1] + sign * w->hReal[i];
            vertex[2] = from[2];
            vertex[3] = -dx / norm;
            vertex[4] = 1.0f / norm;
            vertex[5] = -dz / norm;
        }
    }
}

static Water *handle_of(jlong handle)
{
    return (Water *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_getFFTWater(JNIEnv *env, jobject self,
        jint gridSize, jfloat wavelength, jfloat amplitude, jfloat windX, jfloat windY, jfloat extent,
        jfloatArray noiseReal, jfloatArray noiseImag)
{
    int cells = gridSize * gridSize;
    Water *w = calloc(1, sizeof(Water));
    w->n = gridSize;
    w->length = wavelength;
    w->amplitude = amplitude;
    w->windX = windX;
    w->windY = windY;
    w->extent = extent;
    float **arrays[] = { &w->noiseReal, &w->noiseImag, &w->h0Real, &w->h0Imag, &w->omega,
            &w->hReal, &w->hImag, &w->dxReal, &w->dxImag, &w->dzReal, &w->dzImag };
    for (size_t a = 0; a < sizeof(arrays) / sizeof(arrays[0]); a++) {
        *arrays[a] = calloc(cells, sizeof(float));
    }
    (*env)->GetFloatArrayRegion(env, noiseReal, 0, cells, w->noiseReal);
    (*env)->GetFloatArrayRegion(env, noiseImag, 0, cells, w->noiseImag);
    build_lookups(w);
    return (jlong) (intptr_t) w;
}

JNIEXPORT jint JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_setWind(JNIEnv *env, jobject self,
        jlong handle, jfloat windX, jfloat windY)
{
    handle_of(handle)->windX = windX;
    handle_of(handle)->windY = windY;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_setAmplitude(JNIEnv *env, jobject self,
        jlong handle, jfloat amplitude)
{
    handle_of(handle)->amplitude = amplitude;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_setLength(JNIEnv *env, jobject self,
        jlong handle, jfloat length)
{
    handle_of(handle)->length = length;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_buildLookups(JNIEnv *env, jobject self,
        jlong handle)
{
    build_lookups(handle_of(handle));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_update(JNIEnv *env, jobject self,
        jlong handle, jfloat time, jfloatArray out, jfloatArray base)
{
    float *vertices = (*env)->GetFloatArrayElements(env, out, NULL);
    float *baseVertices = (*env)->GetFloatArrayElements(env, base, NULL);
    update(handle_of(handle), time, vertices, baseVertices);
    (*env)->ReleaseFloatArrayElements(env, base, baseVertices, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, vertices, 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_jalteren_liquidlight_core_heightfields_FFTWater_destroy(JNIEnv *env, jobject self,
        jlong handle)
{
    Water *w = handle_of(handle);
    float *arrays[] = { w->noiseReal, w->noiseImag, w->h0Real, w->h0Imag, w->omega,
            w->hReal, w->hImag, w->dxReal, w->dxImag, w->dzReal, w->dzImag };
    for (size_t a = 0; a < sizeof(arrays) / sizeof(arrays[0]); a++) {
        free(arrays[a]);
    }
    free(w);
}

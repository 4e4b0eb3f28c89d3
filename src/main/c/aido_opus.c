/* JNI glue for com.lorrotra.assistant.voice.OpusCodec over libopus: one VOIP encoder and one decoder per handle. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct { OpusEncoder *enc; OpusDecoder *dec; } Codec;

JNIEXPORT jlong JNICALL Java_com_lorrotra_assistant_voice_OpusCodec_nativeCreate(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bitrate) {
    int err;
    Codec *c = calloc(1, sizeof(Codec));
    if (!c) return 0;
    c->enc = opus_encoder_create(sampleRate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err == OPUS_OK) err = opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(bitrate));
    if (err == OPUS_OK) c->dec = opus_decoder_create(sampleRate, channels, &err);
    if (err != OPUS_OK) {
        opus_encoder_destroy(c->enc);
        free(c);
        return 0;
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_lorrotra_assistant_voice_OpusCodec_nativeEncode(
        JNIEnv *env, jobject self, jlong handle, jshortArray pcm, jint samples, jbyteArray out) {
    Codec *c = (Codec *) (intptr_t) handle;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = opus_encode(c->enc, in, samples, (unsigned char *) buf, (*env)->GetArrayLength(env, out));
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, n > 0 ? 0 : JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_lorrotra_assistant_voice_OpusCodec_nativeDecode(
        JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint len, jshortArray out, jint maxSamples) {
    Codec *c = (Codec *) (intptr_t) handle;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *buf = (*env)->GetShortArrayElements(env, out, NULL);
    int n = opus_decode(c->dec, (const unsigned char *) in, len, buf, maxSamples, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, buf, n > 0 ? 0 : JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL Java_com_lorrotra_assistant_voice_OpusCodec_nativeDestroy(
        JNIEnv *env, jobject self, jlong handle) {
    Codec *c = (Codec *) (intptr_t) handle;
    opus_encoder_destroy(c->enc);
    opus_decoder_destroy(c->dec);
    free(c);
}

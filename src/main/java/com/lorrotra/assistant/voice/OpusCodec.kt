/*
 * Wraps a native Opus handle that encodes PCM16 frames into packets and decodes packets back into
 * PCM16 samples. open must succeed first: encode and decode return null while the handle is zero,
 * after close, or when the native call returns zero or a negative count. Each result is copied out
 * of a reused buffer, trimmed to the returned length.
 */
package com.lorrotra.assistant.voice

import android.util.Log

/** Thin wrapper around the native Opus codec through JNI. Defaults: 16 kHz mono, 24 kbit/s. */
class OpusCodec(
    private val sampleRate: Int = 16000,
    private val channels: Int = 1,
    private val bitrate: Int = 24000,
) {
    /**
     * Zero means no native state exists; any other value is the native instance handed back to
     * every call.
     */
    private var handle: Long = 0
    private val encBuf = ByteArray(MAX_PACKET)
    private var decBuf = ShortArray(5760) // decode output buffer

    val isReady: Boolean get() = handle != 0L

    fun open(): Boolean {
        // Repeated calls keep the existing instance instead of creating a second one.
        if (handle != 0L) return true
        handle = nativeCreate(sampleRate, channels, bitrate)
        if (handle == 0L) Log.e(TAG, "opus encoder/decoder create failed")
        return handle != 0L
    }

    /** Encode one PCM frame of [samples] samples -> Opus bytes, or null. */
    fun encode(pcm: ShortArray, samples: Int): ByteArray? {
        val h = handle; if (h == 0L) return null
        val n = nativeEncode(h, pcm, samples, encBuf)
        if (n <= 0) { Log.w(TAG, "encode failed: $n"); return null }
        return encBuf.copyOf(n)
    }

    /** Decode one Opus frame -> PCM16 samples, or null. */
    fun decode(data: ByteArray, len: Int): ShortArray? {
        val h = handle; if (h == 0L) return null
        if (decBuf.size < 5760) decBuf = ShortArray(5760)
        val n = nativeDecode(h, data, len, decBuf, decBuf.size)
        if (n <= 0) { Log.w(TAG, "decode failed: $n"); return null }
        return decBuf.copyOf(n)
    }

    fun close() {
        // Zeroing the handle makes a second close do nothing.
        if (handle != 0L) { nativeDestroy(handle); handle = 0 }
    }

    private external fun nativeCreate(sampleRate: Int, channels: Int, bitrate: Int): Long
    private external fun nativeEncode(handle: Long, pcm: ShortArray, samples: Int, out: ByteArray): Int
    private external fun nativeDecode(handle: Long, data: ByteArray, len: Int, out: ShortArray, maxSamples: Int): Int
    private external fun nativeDestroy(handle: Long)

    companion object {
        private const val TAG = "AidoOpus"
        private const val MAX_PACKET = 4096
        // Runs once, when the companion object is first initialised.
        init { System.loadLibrary("aido_opus") }
    }
}

package com.lorrotra.assistant.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.sqrt

/** Mic capture (16 kHz mono, VOICE_COMMUNICATION + AEC) → Opus, and Opus → 16 kHz mono playback. */
class AudioEngine(
    private val context: Context,
    private val codec: OpusCodec,
    private val onPacket: (ByteArray) -> Unit,   // outgoing Opus frame
    private val onLevel: (Float) -> Unit,        // mic speaking level
    private val onPlayLevel: ((Float) -> Unit)? = null, // speaker loudness; falls back to onLevel
) {
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var track: AudioTrack? = null
    private val running = AtomicBoolean(false)
    @Volatile private var playing = false
    // Running count written to the speaker, used as the fallback playback position for sync.
    @Volatile var writtenFrames: Long = 0
        private set
    private var captureThread: Thread? = null

    @SuppressLint("MissingPermission")
    fun startCapture() {
        // A second call while capturing does nothing.
        if (running.get()) return
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)
        if (minBuf <= 0) { Log.e(TAG, "invalid min buffer: $minBuf"); return }
        val rec = try {
            // Four times the minimum buffer, which gives room when the capture thread falls behind
            // before samples are lost.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL_IN, ENCODING, minBuf * 4)
        } catch (e: Throwable) {
            Log.e(TAG, "AudioRecord ctor failed (permission revoked?)", e); return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { Log.e(TAG, "AudioRecord init failed"); rec.release(); return }

        // Put the audio stream in VoIP mode so AcousticEchoCanceler has a reference path.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // AEC — removes the phone's own speaker playback from the mic (full-duplex without feedback).
        aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = AcousticEchoCanceler.isAvailable() }
        // NS — knocks down background/keyboard noise.
        ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = NoiseSuppressor.isAvailable() }
        // running is set before startRecording. If that call throws, stopCapture clears running,
        // releases the recorder and the effects and restores the audio mode, so startCapture can be
        // tried again.
        record = rec
        running.set(true)
        try { rec.startRecording() } catch (e: Throwable) {
            Log.e(TAG, "startRecording failed", e); stopCapture(); return
        }

        captureThread = thread(name = "aido-audio-capture") {
            val frame = ShortArray(FRAME_SAMPLES)
            var filled = 0
            while (running.get()) {
                // Partial reads fill the frame from offset filled, so only complete 960-sample
                // frames reach the encoder. Zero or negative results (error codes) are skipped and
                // the loop retries while running.
                val n = rec.read(frame, filled, FRAME_SAMPLES - filled)
                if (n <= 0) continue
                filled += n
                if (filled == FRAME_SAMPLES) {
                    filled = 0
                    onLevel(rms(frame))
                    // The frame buffer is reused for the next read, but encode returns its own
                    // copy, so onPacket may keep the bytes.
                    codec.encode(frame, FRAME_SAMPLES)?.let(onPacket)
                }
            }
        }
        Log.i(TAG, "capture started")
    }

    fun stopCapture() {
        running.set(false)
        // The loop is stopped before the recorder it reads from is stopped and released. The wait
        // is capped at 400 ms.
        captureThread?.join(400)
        captureThread = null
        record?.let { try { it.stop() } catch (_: Throwable) {}; it.release() }
        record = null
        aec?.release(); aec = null
        ns?.release(); ns = null
        // Restore the normal audio mode.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_NORMAL
    }

    /** Mute the AI voice. Playback stays running, but silently. */
    fun setMuted(muted: Boolean) {
        // Volume is set to 0 instead of pausing, so writes keep blocking at the real pace and the
        // head position keeps advancing.
        try { track?.setVolume(if (muted) 0f else 1f) } catch (e: Throwable) { Log.w(TAG, "setVolume failed", e) }
    }

    fun startPlayback() {
        if (track != null) return
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_OUT)
                    .setEncoding(ENCODING)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuf * 2, 8192))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        t.play()
        track = t
        playing = true
    }

    /** Decode one Opus frame and push it to the speaker. */
    fun play(data: ByteArray, len: Int) {
        val pcm = codec.decode(data, len) ?: return
        val t = track ?: return
        // Frames that arrive after stopPlayback are decoded and then dropped.
        if (!playing) return
        t.write(pcm, 0, pcm.size)              // blocking write — back-pressure keeps the pace
        writtenFrames += pcm.size
        (onPlayLevel ?: onLevel)(rms(pcm))
    }

    /** HONEST position — 16 kHz frames the speaker has ACTUALLY played right now. */
    val playedFrames: Long get() = try { (track?.playbackHeadPosition ?: 0).toLong() } catch (_: Throwable) { 0L }

    /** Elapsed speech playback position for sync — the HONEST speaker head, not just what was handed to AudioTrack. */
    val playPositionFrames: Long
        get() {
            // A zero head falls back to written minus BUFFER_FRAMES. For example, 10000 written
            // gives 5904, and anything up to 4096 gives 0.
            val head = playedFrames
            // While real playback is running, use it. Otherwise fall back to writtenFrames minus the
            // assumed buffer latency.
            return if (head > 0L) head else max(0L, writtenFrames - BUFFER_FRAMES)
        }

    /** Barge-in: drop the speech that has not been played yet, so the AI cuts off immediately. */
    fun flush() {
        val t = track ?: return
        // AudioTrack only flushes while paused or stopped, so it is paused first and then resumed.
        // writtenFrames restarts so the fallback position does not count the discarded speech.
        try { t.pause(); t.flush(); t.play(); writtenFrames = 0 } catch (e: Throwable) { Log.w(TAG, "flush failed", e) }
    }

    fun stopPlayback() {
        playing = false
        writtenFrames = 0
        track?.let {
            // Pausing and flushing before stop discards queued speech instead of letting stop
            // drain it.
            try { it.pause(); it.flush(); it.stop() } catch (_: Throwable) {}
            it.release()
        }
        track = null
    }

    fun release() { stopCapture(); stopPlayback() }

    private fun rms(pcm: ShortArray): Float {
        if (pcm.isEmpty()) return 0f
        var sum = 0.0
        // Example: a constant amplitude of 16384 gives 0.5, and a full-scale -32768 gives 1.0,
        // which is the clamp limit.
        for (s in pcm) sum += s.toDouble() * s
        return (sqrt(sum / pcm.size) / 32768.0).toFloat().coerceIn(0f, 1f)
    }

    companion object {
        private const val TAG = "AidoAudio"
        const val SAMPLE_RATE = 16000
        /**
         * 960 samples / 16000 Hz = 0.06 s, so one Opus packet goes out every 60 ms.
         */
        const val FRAME_SAMPLES = 960 // 60 ms @ 16 kHz
        private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
        private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        // Approximate speaker latency for the fallback position when the head position is unavailable.
        private const val BUFFER_FRAMES = 4096L
    }
}

/*
 * Captures microphone audio on a background thread and feeds it to an on-device keyword spotter,
 * calling a callback once when any keyword is decoded. start() extracts model assets into app
 * storage, builds the spotter once and reuses it, then opens an AudioRecord and launches the
 * worker. The volatile running flag is shared between caller and worker, and clearing it is how
 * stop() ends the loop. stop() frees the microphone but keeps the spotter, while release() frees
 * both. After a detection the worker clears running itself, so start() must be called again to
 * resume listening.
 */
package com.lorrotra.assistant.kws

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.io.FileOutputStream

/**
 * On-device Chinese keyword spotting (sherpa-onnx KWS), runs locally once started.
 * Any detected keyword is reported as "小智小智".
 */
class WakeWordDetector(private val context: Context) {

    private var spotter: KeywordSpotter? = null
    /**
     * Volatile because caller threads write it and the worker loop reads it; while it is set,
     * start() returns true at once.
     */
    @Volatile private var running = false
    private var worker: Thread? = null
    private var recorder: AudioRecord? = null

    val isRunning: Boolean get() = running

    fun start(onKeyword: (String) -> Unit, onLevel: ((Float) -> Unit)? = null): Boolean {
        if (running) return true
        return try {
            val modelDir = ensureModels()
            if (spotter == null) spotter = buildSpotter(modelDir)
            val sp = spotter ?: return false
            val stream = sp.createStream("")
            val bufBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // Four times the minimum buffer; if getMinBufferSize reports an error (zero or
            // negative), it falls back to 12800 bytes.
            val ringBytes = if (bufBytes > 0) bufBytes * 4 else 3200 * 4
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, ringBytes)
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "AudioRecord init failed"); rec.release(); return false
            }
            recorder = rec
            // Set before startRecording so the worker's loop condition already holds when it
            // starts; reset if recording fails.
            running = true
            try {
                rec.startRecording()
            } catch (t: Throwable) {
                Log.e(TAG, "startRecording failed", t); running = false; rec.release(); recorder = null; return false
            }
            worker = Thread({
                val buf = ShortArray(1600) // 100 ms at 16 kHz
                try {
                    while (running) {
                        val n = rec.read(buf, 0, buf.size)
                        // Zero or error codes from read are skipped, and reading is retried while
                        // running stays set.
                        if (n <= 0) continue
                        // Scales signed 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384
                        // becomes 0.5.
                        val floats = FloatArray(n) { buf[it] / 32768.0f }
                        if (onLevel != null) {
                            // RMS level of this chunk
                            var sum = 0.0
                            for (f in floats) sum += (f * f).toDouble()
                            // onLevel runs on the worker thread, once per chunk; a chunk where
                            // every sample is 0.5 reports 0.5.
                            onLevel(Math.sqrt(sum / n).toFloat())
                        }
                        stream.acceptWaveform(floats, SAMPLE_RATE)
                        // Drains every decodable frame before reading more audio, so a match is
                        // reported as soon as the spotter finds it.
                        while (sp.isReady(stream)) {
                            sp.decode(stream)
                            val r = sp.getResult(stream)
                            if (r.keyword.isNotEmpty()) {
                                Log.i(TAG, "wake word: ${r.keyword}")
                                // isRunning turns false here; the callback gets a fixed string,
                                // not r.keyword, whichever keyword matched.
                                running = false
                                onKeyword("\u5c0f\u667a\u5c0f\u667a")
                                return@Thread
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "kws loop error", t)
                }
            }, "aido-kws")
            worker?.start()
            Log.i(TAG, "wake word listening")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "start kws failed", t)
            // Undoes whatever was acquired before the failure, joining the worker if it was
            // started and releasing the recorder.
            stop()
            false
        }
    }

    /** Stop listening and release the microphone. Keeps the model so the next start() is faster. */
    fun stop() {
        running = false
        try {
            // Waits at most 300 ms, so a worker still blocked in read may outlive this call.
            worker?.join(300)
        } catch (_: Throwable) {
        }
        worker = null
        try { recorder?.stop() } catch (_: Throwable) {}
        try { recorder?.release() } catch (_: Throwable) {}
        recorder = null
    }

    fun release() {
        stop()
        try { spotter?.release() } catch (_: Throwable) {}
        spotter = null
    }

    private fun buildSpotter(dir: File): KeywordSpotter {
        // Features use the same 16 kHz rate the recorder captures at.
        val feat = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80)
        val transducer = OnlineTransducerModelConfig(
            encoder = File(dir, "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").absolutePath,
            decoder = File(dir, "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx").absolutePath,
            joiner = File(dir, "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx").absolutePath,
        )
        val model = OnlineModelConfig(
            transducer = transducer,
            tokens = File(dir, "tokens.txt").absolutePath,
            numThreads = 2,
            debug = false,
            modelType = "zipformer2",
        )
        val cfg = KeywordSpotterConfig(
            featConfig = feat,
            modelConfig = model,
            keywordsFile = File(dir, "keywords.txt").absolutePath,
        )
        Log.i(TAG, "loading kws from ${dir.absolutePath}")
        // Every model file is referenced by an absolute path under dir, which is why ensureModels
        // copies them out of assets first.
        return KeywordSpotter(null, cfg)
    }

    /** Extract models into filesDir/kws once; return the directory. */
    private fun ensureModels(): File {
        val dst = File(context.filesDir, "kws")
        val marker = File(dst, ".$MODEL_VERSION")
        // Extraction is skipped only when the version marker exists and the directory holds more
        // than three entries, the marker among them; changing MODEL_VERSION forces a re-extract
        // because the new marker name is absent.
        if (marker.exists() && dst.listFiles()?.size ?: 0 > 3) return dst
        dst.mkdirs()
        context.assets.list("kws")?.forEach { name ->
            val out = File(dst, name)
            // Existing non-empty .onnx files are kept, while every other asset is recopied on each
            // extraction pass.
            if (!name.endsWith(".onnx") || !out.exists() || out.length() <= 0) {
                context.assets.open("kws/$name").use { ins -> FileOutputStream(out).use { os -> ins.copyTo(os) } }
            }
        }
        // The marker is written last, so an interrupted copy leaves no marker and is retried on
        // the next start.
        marker.createNewFile()
        return dst
    }

    companion object {
        private const val TAG = "AidoKws"
        private const val SAMPLE_RATE = 16000
        private const val MODEL_VERSION = "v1"
    }
}

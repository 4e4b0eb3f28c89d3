// Stand-in for the sherpa-onnx keyword spotter: the real package's Android native code and its
// model can't run here. Only the members WakeWordDetector calls. It reads the keywords file and
// reports its keyword when the audio holds one spoken stretch of about keyword length (speech-level
// energy for 0.5 to 2.5 s, then quiet), found from 20 ms frame RMS. Model files are not read.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.sqrt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var modelType: String = "",
)

data class KeywordSpotterConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var keywordsFile: String = "",
)

class KeywordSpotterResult(val keyword: String)

/** Audio fed so far and the state of the current spoken stretch. */
class OnlineStream internal constructor(private val keyword: String) {
    private var samples = FloatArray(0)
    internal var frameLen = 320
        private set
    private var inStretch = false
    /** Frames from the first to the last loud frame of the stretch. */
    private var span = 0
    /** Quiet frames since the last loud one. */
    private var quiet = 0
    internal var found = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        frameLen = sampleRate / 50
        this.samples += samples
    }

    internal fun buffered(): Int = samples.size

    /** Takes one frame: a stretch ends after 300 ms of quiet and counts when it lasted 0.5 to 2.5 s. */
    internal fun step() {
        var sum = 0.0
        for (i in 0 until frameLen) sum += (samples[i] * samples[i]).toDouble()
        samples = samples.copyOfRange(frameLen, samples.size)
        if (sqrt(sum / frameLen) >= LOUD_RMS) {
            span = if (inStretch) span + quiet + 1 else 1
            inStretch = true
            quiet = 0
        } else if (inStretch && ++quiet >= END_QUIET_FRAMES) {
            inStretch = false
            if (span in MIN_FRAMES..MAX_FRAMES) found = keyword
        }
    }

    private companion object {
        const val LOUD_RMS = 0.02
        const val END_QUIET_FRAMES = 15 // 300 ms
        const val MIN_FRAMES = 25 // 0.5 s
        const val MAX_FRAMES = 125 // 2.5 s
    }
}

class KeywordSpotter(assetManager: AssetManager?, config: KeywordSpotterConfig) {
    /** Keywords file: one keyword per line, optionally after its tokens and an '@' ("x iǎo zh ì @小智小智"). */
    private val keywords: List<String> = run {
        val path = config.keywordsFile
        val text = assetManager?.open(path)?.use { it.reader().readText() } ?: File(path).readText()
        text.lines().map { it.substringAfterLast('@').trim() }.filter { it.isNotEmpty() }
    }

    /** [keywords], when not empty, replaces the file's keyword for this stream. */
    fun createStream(keywords: String): OnlineStream =
        OnlineStream(keywords.ifEmpty { this.keywords.firstOrNull() ?: "" })

    fun isReady(stream: OnlineStream): Boolean = stream.buffered() >= stream.frameLen

    fun decode(stream: OnlineStream) {
        stream.step()
    }

    /** The keyword found by the last decodes, once; empty otherwise. */
    fun getResult(stream: OnlineStream): KeywordSpotterResult =
        KeywordSpotterResult(stream.found).also { stream.found = "" }

    /** Nothing native to free in the stand-in. */
    fun release() {}
}

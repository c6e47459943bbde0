// Stand-in for the LiveKit SDK's audio processing types (see stubs/livekit/io/livekit/android/LiveKit.kt).
package io.livekit.android.audio

import java.nio.ByteBuffer

/** An external processor of 10 ms audio frames. */
interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

data class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)

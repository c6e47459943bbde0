/*
 * Checks WindNoiseProcessor by passing a 48 kHz tone through it in 10 ms frames and comparing the
 * output RMS with the input RMS. Enabled, a 40 Hz tone must drop below 10% and a 1 kHz tone must
 * stay above 95%; disabled, a 40 Hz tone must pass within 1%.
 */
package uk.co.lannevia.riderintercom

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WindNoiseProcessorTest {
    private val amplitude = 10_000.0
    /**
     * A sine's RMS is its amplitude over √2, about 7071 here.
     */
    private val inputRms = amplitude / sqrt(2.0)

    /** RMS of a [hz] tone at 48 kHz after the processor, over 0.4 s once the filter has settled. */
    private fun rmsAfter(enabled: Boolean, hz: Double): Double {
        val processor = WindNoiseProcessor().apply {
            setEnabled(enabled)
            initializeAudioProcessing(48_000, 1)
        }
        var sum = 0.0
        var count = 0
        for (frame in 0 until 50) {
            val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
            // The sample index runs on across frames, so the tone has no phase jump at frame
            // edges.
            for (i in 0 until 480) buffer.putFloat(i * 4, (amplitude * sin(2 * PI * hz * (frame * 480 + i) / 48_000)).toFloat())
            processor.processAudio(1, 480, buffer)
            // Frames 0–9 (0.1 s) are skipped while the filter settles; frames 10–49 give the 0.4 s
            // that is measured.
            if (frame >= 10) for (i in 0 until 480) buffer.getFloat(i * 4).let { sum += it * it; count++ }
        }
        return sqrt(sum / count)
    }

    @Test
    fun enabledCutsWindRumbleAndKeepsSpeech() {
        assertTrue(rmsAfter(true, 40.0) < inputRms * 0.1)
        assertTrue(rmsAfter(true, 1_000.0) > inputRms * 0.95)
    }

    @Test
    fun disabledLeavesAudioAsItIs() {
        assertEquals(inputRms, rmsAfter(false, 40.0), inputRms * 0.01)
    }
}

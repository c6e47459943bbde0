package uk.co.lannevia.riderintercom

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Audio cues for connection-state changes, so riders know the intercom state without
 * looking at the screen: a repeating beep while it's trying to reconnect and a single
 * confirming tone when the connection is restored.
 */
class ConnectionTones(private val scope: CoroutineScope) {

    private var generator: ToneGenerator? = null
    private var loop: Job? = null
    private var reconnecting = false

    /** Lazy so the framework is only touched when a tone is actually needed. */
    private fun gen(): ToneGenerator? {
        // A failed construction leaves this null, so the next tone tries to create the generator
        // again.
        if (generator == null) {
            generator = runCatching {
                // Volume 70 on the 0-100 ToneGenerator scale, on the voice-call stream.
                ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            }.getOrNull()
        }
        return generator
    }

    /** Repeating medium beep while reconnecting. Idempotent. */
    fun startReconnecting() {
        // Guarded by the flag, so repeated calls never start a second loop.
        if (reconnecting) return
        reconnecting = true
        loop = scope.launch {
            while (isActive) {
                runCatching {
                    // Each beep lasts 150 ms, and a 2500 ms delay follows, so one beep sounds
                    // about every 2.5 s.
                    gen()?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                }
                delay(2500)
            }
        }
    }

    /** Connection restored: stop the repeat and give a single confirming tone. */
    fun reconnected() {
        // Captured before stop() clears the flag, so the confirming tone plays only after a real
        // reconnecting period.
        val wasReconnecting = reconnecting
        stop()
        if (wasReconnecting) {
            runCatching { gen()?.startTone(ToneGenerator.TONE_PROP_ACK, 200) }
        }
    }

    /** Stop the repeat loop without emitting a confirming tone. */
    fun stop() {
        reconnecting = false
        loop?.cancel()
        loop = null
    }

    fun release() {
        stop()
        // The generator is released after the loop is cancelled; a later gen() call builds a new
        // one.
        runCatching { generator?.release() }
        generator = null
    }
}

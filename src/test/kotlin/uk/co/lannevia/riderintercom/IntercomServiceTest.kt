package uk.co.lannevia.riderintercom

import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import io.livekit.android.room.Room
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import rideserver.RideServer

@RunWith(RobolectricTestRunner::class)
class IntercomServiceTest {
    private lateinit var server: RideServer
    private lateinit var ride: CreatedRoom
    private val prefs get() = Preferences(app)

    @Before
    fun setUp() {
        server = startServer()
        ride = runBlocking { ApiClient.createRide("Sunday run") }
    }

    @After
    fun tearDown() {
        stopServices()
        server.close()
    }

    private fun connected(host: Boolean = false): IntercomService {
        val service = joinService(ride.roomId, host = host, hostKey = if (host) ride.hostKey else "").get()
        waitFor { state.status == ConnectionStatus.CONNECTED }
        return service
    }

    private fun room(service: IntercomService) =
        IntercomService::class.java.getDeclaredField("room").apply { isAccessible = true }.get(service) as Room

    private fun rider(name: String) = state.riders.firstOrNull { it.name == name }

    /** The platform's text-to-speech engine is ready. */
    private fun speechReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(4101).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun joinConnectsSavesTheRideAndShowsTheNotification() {
        val service = connected()
        assertEquals("Sunday run", state.roomName)
        assertEquals(listOf(Rider(prefs.deviceIdentity(), "Alex", Presence.GREEN, isSelf = true)), state.riders)
        assertEquals(LastRoom(ride.roomId, "Sunday run", false, ""), prefs.lastRoom())
        val leave = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Leave", leave.title)
        assertEquals(IntercomService.ACTION_LEAVE, shadowOf(leave.actionIntent).savedIntent.action)
        val room = room(service)
        assertTrue(room.localParticipant.isMicrophoneEnabled)
        assertTrue(room.options.audioTrackCaptureDefaults!!.noiseSuppression)
        assertNull(room.overrides.audioOptions)
    }

    @Test
    fun windNoiseReductionInstallsTheProcessorAndTurnsTheSuppressorOff() {
        prefs.setWindNoiseReductionEnabled(true)
        val room = room(connected())
        assertFalse(room.options.audioTrackCaptureDefaults!!.noiseSuppression)
        val processor = room.overrides.audioOptions!!.audioProcessorOptions!!.capturePostProcessor
        assertTrue(processor is WindNoiseProcessor && processor.isEnabled())
    }

    @Test
    fun joinsAndLeavesAreAnnouncedAndMalformedOrForgedDataIgnored() {
        connected()
        speechReady()
        Thread.sleep(1_600) // joins in the first 1.5 s after connecting are the catch-up burst
        Peer(ride.roomId, "p1", "Sam").use { peer ->
            waitFor { rider("Sam")?.presence == Presence.GREEN }
            Peer(ride.roomId, "p2", "Kim").use {
                waitFor { rider("Kim") != null }
                peer.data("not json".toByteArray())
                peer.data("""{"t":"leave"}""".toByteArray())
                // A rider can neither end the ride nor sign another rider out.
                peer.data("""{"t":"ended","id":"${ride.roomId}"}""".toByteArray())
                peer.data("""{"t":"leave","id":"p2","name":"Kim"}""".toByteArray())
                peer.data("""{"t":"leave","id":"p1","name":"Sam"}""".toByteArray())
                waitFor { rider("Sam") == null }
                assertEquals(listOf("Sam has joined", "Kim has joined", "Sam has left"), spoken())
                assertEquals(ConnectionStatus.CONNECTED, state.status)
                assertEquals(Presence.GREEN, rider("Kim")?.presence)
            }
        }
    }

    @Test
    fun announcementsOffSaysNothing() {
        prefs.setAnnouncementsEnabled(false)
        connected()
        speechReady()
        Thread.sleep(1_600) // joins in the first 1.5 s after connecting are the catch-up burst
        Peer(ride.roomId, "p1", "Sam").use { waitFor { rider("Sam") != null } }
        assertEquals(emptyList<String>(), spoken())
    }

    @Test
    fun anUnexpectedDropIsYellowFor25SecondsThenGone() {
        connected()
        Peer(ride.roomId, "p1", "Sam").close()
        waitFor { rider("Sam")?.presence == Presence.YELLOW }
        Peer(ride.roomId, "p1", "Sam").use {
            waitFor { rider("Sam")?.presence == Presence.GREEN }
            idleFor(26_000)
            assertEquals(Presence.GREEN, rider("Sam")?.presence)
        }
        waitFor { rider("Sam")?.presence == Presence.YELLOW }
        idleFor(24_000)
        assertEquals(Presence.YELLOW, rider("Sam")?.presence)
        idleFor(1_000)
        assertNull(rider("Sam"))
    }

    @Test
    fun activeSpeakersAreMarked() {
        connected()
        Peer(ride.roomId, "p1", "Sam").use { peer ->
            waitFor { rider("Sam") != null }
            peer.send(JSONObject().put("type", "speaking").put("on", true))
            waitFor { rider("Sam")?.speaking == true }
        }
    }

    @Test
    fun hostRemovesARider() {
        val service = connected(host = true)
        Peer(ride.roomId, "p1", "Sam").use {
            waitFor { rider("Sam") != null }
            send(service, IntercomService.ACTION_KICK, IntercomService.EXTRA_IDENTITY to "p1", IntercomService.EXTRA_NAME to "Sam")
            waitFor { rider("Sam") == null }
        }
        assertThrows(ApiTerminalException::class.java) { runBlocking { ApiClient.joinToken(ride.roomId, "p1", "Sam") } }
    }

    @Test
    fun aRemovedRiderStopsWithTheServersMessage() {
        val service = connected()
        runBlocking { ApiClient.kick(ride.roomId, prefs.deviceIdentity(), ride.hostKey, "Alex") }
        waitFor { state.status == ConnectionStatus.ERROR }
        assertEquals("You were removed from this ride", state.errorMessage)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(prefs.lastRoom())
    }

    @Test
    fun theHostEndingTheRideStopsEveryRider() {
        val service = connected()
        runBlocking { ApiClient.endRide(ride.roomId, ride.hostKey) }
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(IntercomUiState(errorMessage = "The host ended the ride"), state)
        assertNull(prefs.lastRoom())
    }

    @Test
    fun muteTurnsTheMicrophoneOffAndSaysSoInTheNotification() {
        val service = connected()
        send(service, IntercomService.ACTION_TOGGLE_MUTE)
        waitFor { state.muted }
        assertFalse(room(service).localParticipant.isMicrophoneEnabled)
        assertEquals("Sunday run — muted", notificationText())
    }

    @Test
    fun leaveTellsTheOthersAndCleansUp() {
        val service = connected()
        Peer(ride.roomId, "p1", "Sam").use { peer ->
            waitFor { rider("Sam") != null }
            send(service, IntercomService.ACTION_LEAVE)
            waitFor { shadowOf(service).isStoppedBySelf }
            val leave = JSONObject(peer.nextData()!!)
            assertEquals("leave" to "Alex", leave.getString("t") to leave.getString("name"))
            assertEquals(1, runBlocking { ApiClient.roomInfo(ride.roomId) }.count)
        }
        assertEquals(IntercomUiState(), state)
    }

    @Test
    fun otherServerFailuresAreNotTerminal() {
        FailingServer().use {
            val failure = assertThrows(ApiException::class.java) { runBlocking { ApiClient.createRide("Ride") } }
            assertEquals("Server request failed (500)", failure.message)
            assertNull(runBlocking { ApiClient.latestVersion() })
        }
    }

    @Test
    fun aMissingRideStopsForGood() {
        val service = joinService("NOPE").get()
        waitFor { state.status == ConnectionStatus.ERROR }
        assertEquals("This ride does not exist", state.errorMessage)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failuresRetryAfter1_2_4_8_10_10SecondsWithTones() {
        FailingServer().use { api ->
            joinService(ride.roomId)
            waitFor(100) { api.times.size == 7 }
            val gaps = api.times.zipWithNext { a, b -> b - a }
            for ((want, got) in listOf(1_000L, 2_000, 4_000, 8_000, 10_000, 10_000).zip(gaps)) {
                assertTrue("waited $got ms, not $want", got in want..want + 300)
            }
            assertTrue(ToneGenerator.TONE_PROP_BEEP in tones())
        }
    }

    @Test
    fun aReturningNetworkRetriesAtOnceAndConfirmsWithATone() {
        FailingServer().use {
            joinService(ride.roomId)
            waitFor(0) { state.status == ConnectionStatus.RECONNECTING }
        }
        System.setProperty("riderintercom.api_base_url", server.baseUrl)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        waitFor(0) { state.status == ConnectionStatus.CONNECTED }
        assertTrue(ToneGenerator.TONE_PROP_ACK in tones())
    }

    @Test
    fun tonesOffStaysQuiet() {
        prefs.setConnectionTonesEnabled(false)
        FailingServer().use {
            joinService(ride.roomId)
            waitFor(0) { state.status == ConnectionStatus.RECONNECTING }
        }
        idleFor(5_000)
        assertEquals(emptyList<Int>(), tones())
    }
}

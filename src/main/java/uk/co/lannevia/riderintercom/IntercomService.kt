/*
 * Runs a foreground service that holds one voice connection to a LiveKit room, publishes the
 * microphone and mirrors the room's riders, status and mute state into AppState. A JOIN intent
 * enters the foreground, stores the ride parameters, registers a default-network callback and
 * calls attemptConnect, which fetches a token, builds a fresh Room (optionally with the wind
 * post-processor), connects and seeds the remote-rider map. Room events and data messages then
 * change remotes, leaving and pendingRemoval, and each change ends in refreshRiders, which
 * rebuilds the rider list. Failures go through the scheduleReconnect backoff unless
 * intentionallyLeaving is set, and leaveAndStop, teardownAndStop and onDestroy release the room,
 * timers, callback and notification. Coroutines run on a Main-dispatched scope, so handlers,
 * timers and actions share these fields without locks.
 */
package uk.co.lannevia.riderintercom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns the LiveKit Room, the microphone track and the foreground service,
 * and publishes state into [AppState] for the UI to observe.
 */
class IntercomService : Service() {

    /**
     * SupervisorJob keeps one failed child, such as the event collector, from cancelling its
     * siblings like the reconnect timer. Main.immediate runs a launched block at once when already
     * on the main thread. The scope is cancelled last in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Null whenever no room is held; join refuses to start while it is non-null, and
     * attemptConnect, Disconnected and the failure paths reset it.
     */
    private var room: Room? = null
    /**
     * Collects the current room's events; it is started as a child of the connect coroutine.
     */
    private var eventJob: Job? = null
    /**
     * The in-flight connection attempt, cancelled before each new attempt and on teardown.
     */
    private var connectJob: Job? = null
    /**
     * The pending backoff timer; at most one exists because scheduleReconnect and attemptConnect
     * cancel the previous one.
     */
    private var reconnectJob: Job? = null

    /**
     * Ride parameters copied from the JOIN intent and reused by every reconnect attempt, kick,
     * leave message and cleanup call.
     */
    private var roomId = ""
    private var hostKey = ""
    private var isHost = false
    private var displayName = "Rider"
    private var identity = ""

    /**
     * Time of the last successful connect or reconnect; onRemoteConnected compares against it to
     * silence catch-up announcements.
     */
    private var connectedAtMs = 0L
    /**
     * Set on leave or ride end and reset only by join; it blocks scheduleReconnect, the
     * Disconnected rebuild and network-triggered retries.
     */
    private var intentionallyLeaving = false
    private var selfSpeaking = false
    /**
     * Index into the backoff table; reset to 0 on success, in stopReconnecting and when the
     * network returns.
     */
    private var reconnectAttempt = 0

    // Tracked by identity for presence + speaking. Mutated only on Main.
    private val remotes = LinkedHashMap<String, RemoteRider>()
    /**
     * Identities that announced a leave or were kicked, so their following disconnect removes them
     * at once instead of starting the yellow grace period.
     */
    private val leaving = LinkedHashSet<String>()
    /**
     * One grace-timer job per identity that dropped unexpectedly; cancelled on reconnect, leave,
     * kick or reseeding.
     */
    private val pendingRemoval = LinkedHashMap<String, Job>()

    private val tones = ConnectionTones(scope)

    // Wind noise reduction; created lazily and only where the processor is available.
    private val windProcessor: WindNoiseProcessor? by lazy {
        // First evaluated in attemptConnect; null keeps the wind filter out of every room.
        if (WindNoiseProcessor.isAvailable()) WindNoiseProcessor() else null
    }

    private var tts: TextToSpeech? = null
    /**
     * Becomes true only after a successful init callback; speak drops text until then, and
     * onDestroy clears it before shutdown.
     */
    private var ttsReady = false

    companion object {
        const val ACTION_JOIN = "uk.co.lannevia.riderintercom.JOIN"
        const val ACTION_LEAVE = "uk.co.lannevia.riderintercom.LEAVE"
        const val ACTION_TOGGLE_MUTE = "uk.co.lannevia.riderintercom.TOGGLE_MUTE"
        const val ACTION_KICK = "uk.co.lannevia.riderintercom.KICK"

        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_HOST_KEY = "host_key"
        const val EXTRA_IS_HOST = "is_host"
        const val EXTRA_NAME = "name"
        const val EXTRA_IDENTITY = "identity"

        private const val NOTIFICATION_ID = 4101
        private const val CHANNEL_ID = "rider_intercom_live"
        /**
         * How long an unexpectedly dropped rider stays yellow before being removed.
         */
        private const val YELLOW_GRACE_MS = 25_000L

        // Opus bitrate for the published voice track.
        private const val VOICE_BITRATE_BPS = 24_000
    }

    /**
     * Mutable per-identity entry: presence and speaking are changed in place by the disconnect and
     * speaker handlers, then copied into Rider values by refreshRiders.
     */
    private data class RemoteRider(
        var name: String,
        var presence: Presence = Presence.GREEN,
        var speaking: Boolean = false,
    )

    override fun onCreate() {
        super.onCreate()
        /**
         * The channel has to exist before startAsForeground posts the notification on it.
         */
        createNotificationChannel()
        initTextToSpeech()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing action is ignored; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        val action = intent?.action ?: return START_NOT_STICKY
        when (action) {
            ACTION_JOIN -> {
                // Enter the foreground before connecting.
                startAsForeground("Connecting…")
                join(intent)
            }
            ACTION_LEAVE -> leaveAndStop()
            ACTION_TOGGLE_MUTE -> toggleMute()
            // Missing extras become empty strings, and kick rejects an empty identity.
            ACTION_KICK -> kick(
                intent.getStringExtra(EXTRA_IDENTITY).orEmpty(),
                intent.getStringExtra(EXTRA_NAME).orEmpty(),
            )
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Swiping the app away from recents leaves the ride the same way as the Leave action.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        leaveAndStop()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Releases the same resources as teardownAndStop but leaves AppState alone; the scope is
        // cancelled only after the other jobs and the room are released.
        tones.release()
        stopReconnecting()
        connectJob?.cancel()
        eventJob?.cancel()
        unregisterNetworkCallback()
        room?.disconnect()
        room = null
        ttsReady = false
        tts?.shutdown()
        tts = null
        scope.cancel()
        super.onDestroy()
    }

    // ---- Join ----

    private fun join(intent: Intent) {
        // A second JOIN while connecting or connected is ignored, so the ride parameters are not
        // overwritten mid-session.
        if (connectJob?.isActive == true || room != null) return

        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        hostKey = intent.getStringExtra(EXTRA_HOST_KEY).orEmpty()
        isHost = intent.getBooleanExtra(EXTRA_IS_HOST, false)
        // Null or blank names fall back, e.g. "  " becomes "Rider".
        displayName = intent.getStringExtra(EXTRA_NAME)?.ifBlank { "Rider" } ?: "Rider"
        identity = Preferences(this).deviceIdentity()

        // With a blank room id the service reports an error and stops, even though it has already
        // entered the foreground.
        if (roomId.isBlank()) {
            AppState.update { it.copy(status = ConnectionStatus.ERROR, errorMessage = "No ride selected") }
            stopSelf()
            return
        }

        // Clears leftovers from a previous session so reconnects are allowed and the backoff
        // restarts at 1 second.
        intentionallyLeaving = false
        reconnectAttempt = 0
        // The rider list starts with only the local rider, so the UI shows it before the
        // connection completes.
        AppState.update {
            it.copy(
                status = ConnectionStatus.CONNECTING,
                roomId = roomId,
                isHost = isHost,
                riders = listOf(
                    Rider(identity, displayName, Presence.GREEN, isSelf = true)
                ),
                muted = false,
                errorMessage = null,
            )
        }

        // Registered before the first attempt, so a network return during backoff triggers an
        // immediate retry.
        registerNetworkCallback()
        attemptConnect()
    }

    /** One connection attempt. Retries are scheduled by [scheduleReconnect]. */
    private fun attemptConnect() {
        // Cancelling both keeps two attempts from racing, e.g. when the network callback fires
        // while a backoff timer is pending.
        connectJob?.cancel()
        reconnectJob?.cancel()
        // Release any previous Room before building a new one.
        val previous = room
        room = null
        previous?.disconnect()

        connectJob = scope.launch {
            try {
                // Suspends for the token; its serverUrl, token and roomName are used below.
                val tokenInfo = ApiClient.joinToken(roomId, identity, displayName)

                // The wind filter is installed as the capture post-processor when enabled.
                val wantWindNoise = windProcessor != null &&
                    Preferences(this@IntercomService).windNoiseReductionEnabled()
                windProcessor?.setEnabled(wantWindNoise)
                val overrides = if (wantWindNoise && windProcessor != null) {
                    LiveKitOverrides(
                        audioOptions = AudioOptions(
                            audioProcessorOptions = AudioProcessorOptions(
                                capturePostProcessor = windProcessor,
                            ),
                        ),
                    )
                } else {
                    LiveKitOverrides()
                }
                // Options and overrides are fixed when the Room is created, which is why each
                // attempt builds a new one.
                val newRoom = LiveKit.create(applicationContext, buildRoomOptions(wantWindNoise), overrides)
                room = newRoom

                eventJob?.cancel()
                // Launched inside the connect coroutine, so cancelling connectJob also stops this
                // collector; it subscribes before connect so early events are not missed.
                eventJob = launch {
                    newRoom.events.events.collect { event -> handleRoomEvent(event) }
                }

                newRoom.connect(tokenInfo.serverUrl, tokenInfo.token)

                // The microphone follows the stored mute flag, which join resets, so a muted rider
                // stays muted across reconnects.
                newRoom.localParticipant.setMicrophoneEnabled(!AppState.state.value.muted)

                // Stamped after connect succeeds, starting the 1.5-second window in which joined
                // announcements are suppressed.
                connectedAtMs = System.currentTimeMillis()
                reconnectAttempt = 0

                // Seed presence from the current room state.
                seedRemotes(newRoom)

                // Remembers the ride for a later resume; terminal errors and a host-ended ride
                // clear it.
                Preferences(this@IntercomService).saveLastRoom(
                    LastRoom(roomId, tokenInfo.roomName, isHost, hostKey)
                )

                AppState.update {
                    it.copy(status = ConnectionStatus.CONNECTED, roomName = tokenInfo.roomName, errorMessage = null)
                }
                tones.reconnected()
                refreshRiders()
                updateNotification(notifText())
            } catch (ce: CancellationException) {
                // Rethrown so a cancellation from attemptConnect or teardown is not treated as a
                // failure and retried.
                throw ce
            } catch (terminal: ApiTerminalException) {
                // A terminal API answer: retrying cannot help, so stop.
                room?.disconnect()
                room = null
                Preferences(this@IntercomService).clearLastRoom()
                AppState.update {
                    it.copy(
                        status = ConnectionStatus.ERROR,
                        riders = emptyList(),
                        errorMessage = terminal.message ?: "Cannot join",
                    )
                }
                // Resets the backoff before leaving the foreground and stopping the service.
                stopReconnecting()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } catch (e: Exception) {
                // Any other failure drops the half-built room and retries with backoff, showing
                // the exception message unless the rider is leaving.
                room?.disconnect()
                room = null
                if (!intentionallyLeaving) {
                    scheduleReconnect(e.message)
                }
            }
        }
    }

    // ---- Room events ----

    private fun handleRoomEvent(event: RoomEvent) {
        // Runs in the event collector on the main dispatcher; unlisted events are ignored.
        when (event) {
            is RoomEvent.Reconnecting -> {
                // The SDK is resuming the existing connection itself, so only status, tones and
                // notification change here.
                AppState.update { it.copy(status = ConnectionStatus.RECONNECTING, errorMessage = null) }
                startTonesIfEnabled()
                updateNotification("Reconnecting…")
            }
            is RoomEvent.Reconnected -> {
                // Participants may have changed while away, so the map is reseeded and the backoff
                // counter reset.
                reconnectAttempt = 0
                connectedAtMs = System.currentTimeMillis()
                room?.let { seedRemotes(it) }
                AppState.update { it.copy(status = ConnectionStatus.CONNECTED, errorMessage = null) }
                tones.reconnected()
                refreshRiders()
                updateNotification(notifText())
            }
            is RoomEvent.Disconnected -> {
                // On an unplanned disconnect the room is dropped without another disconnect call
                // and rebuilt from scratch through the backoff; during a leave it is ignored.
                if (!intentionallyLeaving) {
                    // Rebuild the connection with backoff.
                    room = null
                    AppState.update { it.copy(status = ConnectionStatus.RECONNECTING) }
                    scheduleReconnect(null)
                }
            }
            is RoomEvent.ParticipantConnected -> onRemoteConnected(event.participant)
            is RoomEvent.ParticipantDisconnected -> onRemoteDisconnected(event.participant)
            is RoomEvent.DataReceived -> onData(event.data, event.participant)
            is RoomEvent.ActiveSpeakersChanged -> onSpeakers(event.speakers)
            else -> {}
        }
    }

    /**
     * Falls back from a non-blank name to the identity, then to "Rider".
     */
    private fun riderName(p: Participant): String = p.name?.ifBlank { null } ?: p.identity?.value ?: "Rider"

    /**
     * Wipes all presence state and cancels grace timers, then marks every current participant
     * green, so riders absent from the room are gone.
     */
    private fun seedRemotes(room: Room) {
        remotes.clear()
        pendingRemoval.values.forEach { it.cancel() }
        pendingRemoval.clear()
        leaving.clear()
        room.remoteParticipants.values.forEach { p ->
            p.identity?.value?.let { remotes[it] = RemoteRider(riderName(p), Presence.GREEN) }
        }
    }

    private fun onRemoteConnected(p: RemoteParticipant) {
        val who = p.identity?.value ?: return
        // A pending yellow removal means they reconnected; cancel it.
        pendingRemoval.remove(who)?.cancel()
        // True for a known rider, such as a yellow one returning, so no second "joined"
        // announcement is made.
        val alreadyThere = remotes.containsKey(who)
        remotes[who] = RemoteRider(riderName(p), Presence.GREEN)
        leaving.remove(who)

        // Immediate "joined" announcement, but suppress the initial catch-up burst
        // that fires for participants already present right after we connect.
        if (!alreadyThere && System.currentTimeMillis() - connectedAtMs > 1_500L) {
            speak("${riderName(p)} has joined")
        }
        refreshRiders()
    }

    private fun onRemoteDisconnected(p: RemoteParticipant) {
        val who = p.identity?.value ?: return

        // Explicit leave or host kick already announced itself via data message.
        if (leaving.remove(who)) {
            remotes.remove(who)
            pendingRemoval.remove(who)?.cancel()
            refreshRiders()
            return
        }

        // Unexpected drop: yellow for up to 25 seconds, then remove quietly.
        remotes[who]?.presence = Presence.YELLOW
        remotes[who]?.speaking = false
        refreshRiders()

        // A repeated drop restarts the 25-second window instead of running two timers.
        pendingRemoval.remove(who)?.cancel()
        pendingRemoval[who] = scope.launch {
            delay(YELLOW_GRACE_MS)
            pendingRemoval.remove(who)
            // A rider who came back green in the meantime is kept.
            if (remotes[who]?.presence == Presence.YELLOW) {
                remotes.remove(who)
                refreshRiders()
            }
        }
    }

    /**
     * Payloads are JSON objects with a type in "t", an identity in "id" and an optional "name".
     */
    private fun onData(bytes: ByteArray, sender: RemoteParticipant?) {
        val json = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return // malformed payload from any peer is ignored, never fatal
        }
        val type = json.optString("t")
        // The return exits onData, so a message without an id is ignored.
        val who = json.optString("id").ifBlank { return }

        when (type) {
            "leave" -> {
                // Example: a sender with identity "a" sending a leave for id "b" is ignored.
                if (sender?.identity?.value != who) return // a rider signs out only itself
                val name = remotes[who]?.name ?: json.optString("name").ifBlank { "A rider" }
                speak("$name has left")
                leaving.add(who)
                remotes.remove(who)
                pendingRemoval.remove(who)?.cancel()
                refreshRiders()
            }
            "kicked" -> {
                // Removes the named rider silently and marks it so the following disconnect skips
                // the yellow grace period.
                leaving.add(who)
                remotes.remove(who)
                pendingRemoval.remove(who)?.cancel()
                refreshRiders()
            }
            "ended" -> {
                // The host ended the ride: the server sends this, not a rider.
                if (sender != null) return
                // Set before teardown, so the Disconnected event caused by closing the room does
                // not schedule a reconnect.
                intentionallyLeaving = true
                Preferences(this).clearLastRoom()
                teardownAndStop("The host ended the ride")
            }
        }
    }

    private fun onSpeakers(speakers: List<Participant>) {
        // The event carries the full current speaker set, so every flag, including the local one,
        // is recomputed rather than toggled.
        val ids = speakers.mapNotNull { it.identity?.value }.toSet()
        selfSpeaking = identity in ids
        remotes.forEach { (who, rider) -> rider.speaking = who in ids }
        refreshRiders()
    }

    private fun refreshRiders() {
        // The local rider is always first and green; the others are sorted case-insensitively by
        // name, e.g. "bob" and "Alice" become Alice, bob. The whole riders list is replaced each
        // time.
        val self = Rider(identity, displayName, Presence.GREEN, speaking = selfSpeaking, isSelf = true)
        val others = remotes.map { (who, r) ->
            Rider(who, r.name, r.presence, r.speaking)
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        AppState.update { it.copy(riders = listOf(self) + others) }
    }

    // ---- Actions ----

    private fun toggleMute() {
        // Does nothing without a room; the flag is flipped, e.g. false becomes true and the
        // microphone is disabled before the state is stored.
        val room = room ?: return
        scope.launch {
            val muted = !AppState.state.value.muted
            room.localParticipant.setMicrophoneEnabled(!muted)
            AppState.update { it.copy(muted = muted) }
            updateNotification(notifText())
        }
    }

    private fun kick(targetIdentity: String, targetName: String) {
        // Only a host holding a host key may kick, and the API call must succeed before the
        // broadcast and local removal; a failure only sets errorMessage.
        if (!isHost || hostKey.isBlank() || targetIdentity.isBlank()) return
        scope.launch {
            try {
                ApiClient.kick(roomId, targetIdentity, hostKey, targetName)
                // Tells the other clients to mark the target as leaving, so they remove it at once
                // instead of showing it yellow.
                broadcast(JSONObject().put("t", "kicked").put("id", targetIdentity))
                remotes.remove(targetIdentity)
                pendingRemoval.remove(targetIdentity)?.cancel()
                refreshRiders()
            } catch (e: Exception) {
                AppState.update { it.copy(errorMessage = e.message ?: "Could not remove rider") }
            }
        }
    }

    private fun broadcast(json: JSONObject) {
        // Without a room the message is dropped, and publish errors are swallowed.
        val room = room ?: return
        scope.launch {
            runCatching {
                room.localParticipant.publishData(
                    json.toString().toByteArray(Charsets.UTF_8),
                    reliability = DataPublishReliability.RELIABLE,
                )
            }
        }
    }

    private fun leaveAndStop() {
        // Set first, so any disconnect or failure during shutdown does not schedule a reconnect;
        // the room is captured before teardown clears the field.
        intentionallyLeaving = true
        val room = room
        scope.launch {
            if (room != null) {
                runCatching {
                    val bytes = JSONObject()
                        .put("t", "leave")
                        .put("id", identity)
                        .put("name", displayName)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    room.localParticipant.publishData(bytes, reliability = DataPublishReliability.RELIABLE)
                }
                delay(200) // let the packet flush before the socket closes
            }
            // A cleanup failure is ignored so teardown always runs.
            runCatching { ApiClient.cleanup(roomId, identity) }
            teardownAndStop(null)
        }
    }

    /** Stop everything. A non-null [message] is shown in the UI. */
    private fun teardownAndStop(message: String?) {
        tones.stop()
        stopReconnecting()
        connectJob?.cancel()
        eventJob?.cancel()
        unregisterNetworkCallback()
        room?.disconnect()
        room = null
        // With no message the state is reset; otherwise it is replaced by a fresh idle state
        // carrying only the message, dropping riders and the room name.
        if (message == null) {
            AppState.reset()
        } else {
            AppState.update {
                IntercomUiState(status = ConnectionStatus.IDLE, errorMessage = message)
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ---- Reconnect, network awareness, backoff ----

    private fun startTonesIfEnabled() {
        // The preference is read each time, so a change applies at the next reconnect.
        if (Preferences(this).connectionTonesEnabled()) tones.startReconnecting()
    }

    /** Backoff schedule: 1 → 2 → 4 → 8 → 10 seconds, capped at 10. */
    private fun scheduleReconnect(message: String?) {
        if (intentionallyLeaving) return
        reconnectJob?.cancel()
        // The counter is read and then incremented: attempts 0 to 3 wait 1, 2, 4 and 8 seconds,
        // and every later one waits 10, e.g. the fifth failure waits 10 seconds. A null message
        // from Disconnected clears errorMessage.
        val delaySeconds = when (reconnectAttempt) {
            0 -> 1L
            1 -> 2L
            2 -> 4L
            3 -> 8L
            else -> 10L
        }
        reconnectAttempt++
        AppState.update { it.copy(status = ConnectionStatus.RECONNECTING, errorMessage = message) }
        startTonesIfEnabled()
        updateNotification("Reconnecting…")
        reconnectJob = scope.launch {
            delay(delaySeconds * 1_000)
            // Checked again because a leave can arrive during the delay.
            if (!intentionallyLeaving) attemptConnect()
        }
    }

    private fun stopReconnecting() {
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempt = 0
    }

    /**
     * Non-null while registered; it keeps registerNetworkCallback from registering twice.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network just returned: retry now instead of waiting out the backoff.
                scope.launch { onNetworkAvailable() }
            }
        }
        networkCallback = callback
        // A failed registration is swallowed; the field stays set, so unregister still tries, and
        // swallows its own error.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        val cm = getSystemService(ConnectivityManager::class.java)
        runCatching { cm?.unregisterNetworkCallback(callback) }
        networkCallback = null
    }

    private fun onNetworkAvailable() {
        if (intentionallyLeaving) return
        val status = AppState.state.value.status
        // Only a waiting or failed connection is retried; a network switch while CONNECTED or
        // CONNECTING does not rebuild the room, which also covers the onAvailable that arrives
        // right after registering.
        if (status == ConnectionStatus.RECONNECTING || status == ConnectionStatus.ERROR) {
            // Restarts the backoff so the next failure waits 1 second again.
            reconnectAttempt = 0
            attemptConnect()
        }
    }

    // ---- Announcements ----

    private fun initTextToSpeech() {
        // The init callback reads the tts field and bails out if it is missing; if the default
        // locale's data is missing or unsupported it falls back to English.
        tts = TextToSpeech(this) { status ->
            val engine = tts ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            val result = engine.setLanguage(Locale.getDefault())
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                result == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                engine.setLanguage(Locale.ENGLISH)
            }
            // Tags announcements as voice-communication speech, the same usage class as the call
            // audio.
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            ttsReady = true
        }
    }

    /** Queue a spoken announcement when announcements are enabled. */
    private fun speak(text: String) {
        // Dropped while the engine is not ready or announcements are off; QUEUE_ADD lines
        // announcements up instead of cutting one off, and the time-based id keeps utterance ids
        // distinct.
        if (!ttsReady) return
        if (!Preferences(this).announcementsEnabled()) return
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "weslis-${System.currentTimeMillis()}")
    }

    // ---- Notification ----

    private fun notifText(): String {
        // Example: room name "Sunday" while muted gives "Sunday — muted"; with no room name yet it
        // gives "Ride".
        val rideName = AppState.state.value.roomName ?: "Ride"
        return if (AppState.state.value.muted) "$rideName — muted" else rideName
    }

    private fun startAsForeground(text: String) {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(text),
            // The microphone type is only passed on Android 11+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                // Before Android 11, 0 passes no foreground service type.
                0
            },
        )
    }

    private fun updateNotification(text: String) {
        // Posting with the same id replaces the foreground notification's text in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct; the Leave one sends
        // ACTION_LEAVE back into onStartCommand.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val leave = PendingIntent.getService(
            this,
            1,
            Intent(this, IntercomService::class.java).setAction(ACTION_LEAVE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and alert-once, so text updates during reconnects do not alert again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_headset)
            .setContentTitle("WESLIS Intercom")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "Leave", leave)
            .build()
    }

    private fun createNotificationChannel() {
        // Low importance and no sound keep the channel a silent status notification.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "WESLIS Intercom live",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps the microphone and ride active while riding"
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    // ---- Audio options ----

    /**
     * Capture and publish options. The platform noise suppressor is turned off
     * while the wind filter is running.
     */
    private fun buildRoomOptions(windOn: Boolean): RoomOptions = RoomOptions(
        adaptiveStream = false,
        dynacast = false,
        audioTrackCaptureDefaults = LocalAudioTrackOptions(
            noiseSuppression = !windOn,
            echoCancellation = true,
            autoGainControl = true,
        ),
        audioTrackPublishDefaults = AudioTrackPublishDefaults(
            audioBitrate = VOICE_BITRATE_BPS,
            dtx = true,
            red = true,
        ),
    )
}

// Stand-in for the LiveKit SDK's Room (see stubs/livekit/io/livekit/android/LiveKit.kt): a loopback
// connection to the stand-in room relay, one JSON object a line, turned into RoomEvents.
package io.livekit.android.room

import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Room(val options: RoomOptions, val overrides: LiveKitOverrides) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(flow)

    val remoteParticipants: MutableMap<Participant.Identity, RemoteParticipant> = ConcurrentHashMap()
    /**
     * Unlike the LiveKit SDK's Room, which has its local participant from construction, this stub
     * sets it only in a successful connect, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var localParticipant: LocalParticipant
        private set

    private var socket: Socket? = null
    private var writer: PrintWriter? = null

    @Volatile
    private var closedByApp = false

    /** Joins the room that [token] grants on the relay at [url]; throws when the relay refuses. */
    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        val uri = URI(url)
        // This stub opens a plain TCP socket to the URL's host and port and sends line-delimited
        // JSON, where the LiveKit SDK speaks a WebSocket signalling protocol and WebRTC.
        val s = Socket(uri.host, uri.port)
        val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
        val out = PrintWriter(s.getOutputStream().bufferedWriter(Charsets.UTF_8), true)
        out.println(JSONObject().put("type", "join").put("token", token))
        val welcome = reader.readLine()?.let(::JSONObject)
        if (welcome?.optString("type") != "welcome") {
            s.close()
            throw IOException(welcome?.optString("message") ?: "Relay closed the connection")
        }
        socket = s
        writer = out
        localParticipant = LocalParticipant(
            Participant.Identity(welcome.getString("identity")), welcome.optString("name"), ::send
        )
        val present = welcome.getJSONArray("participants")
        for (i in 0 until present.length()) remote(present.getJSONObject(i))
        Thread({ read(reader) }, "relay-reader").apply { isDaemon = true }.start()
    }

    fun disconnect() {
        closedByApp = true
        runCatching { socket?.close() }
    }

    private fun send(json: JSONObject) {
        val out = writer ?: throw IOException("Not connected")
        synchronized(out) { out.println(json) }
    }

    private fun remote(json: JSONObject): RemoteParticipant {
        val p = RemoteParticipant(Participant.Identity(json.getString("identity")), json.optString("name"))
        remoteParticipants[p.identity!!] = p
        return p
    }

    private fun read(reader: BufferedReader) {
        try {
            while (true) {
                val json = JSONObject(reader.readLine() ?: break)
                val id = Participant.Identity(json.optString("identity"))
                when (json.optString("type")) {
                    "joined" -> flow.tryEmit(RoomEvent.ParticipantConnected(remote(json)))
                    "left" -> remoteParticipants.remove(id)?.let { flow.tryEmit(RoomEvent.ParticipantDisconnected(it)) }
                    "data" -> flow.tryEmit(
                        RoomEvent.DataReceived(Base64.getDecoder().decode(json.getString("data")), remoteParticipants[id])
                    )
                    "speakers" -> {
                        val ids = json.getJSONArray("ids")
                        val speakers = (0 until ids.length()).mapNotNull { i ->
                            val who = Participant.Identity(ids.getString(i))
                            if (who == localParticipant.identity) localParticipant else remoteParticipants[who]
                        }
                        flow.tryEmit(RoomEvent.ActiveSpeakersChanged(speakers))
                    }
                }
            }
        } catch (_: IOException) {
        }
        // The LiveKit SDK also emits Disconnected after the app's own disconnect(); this stub
        // emits it only when the connection drops without one.
        if (!closedByApp) flow.tryEmit(RoomEvent.Disconnected(null))
    }
}

package uk.co.lannevia.riderintercom

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rideserver.RideServer

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, [stepMs] of fake time a round, until [done] holds (10 s of real time at most). */
fun waitFor(stepMs: Long = 10, done: () -> Boolean) {
    // The deadline is in real time, apart from the fake clock that idleFor moves on.
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
        // Moving the fake clock lets delayed posts, such as timers and retries, fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        // Checked after done(), so a condition met on the last round still passes.
        assertTrue("timed out", System.nanoTime() < end)
        // Real sleep gives socket and HTTP threads time between rounds; fake time alone does not
        // move them.
        Thread.sleep(10)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

val state get() = AppState.state.value

/**
 * The caller closes the server; the property stays set until something overwrites it.
 */
fun startServer(version: String = "2.8.1") = RideServer(version).also {
    System.setProperty("riderintercom.api_base_url", it.baseUrl)
}

/**
 * Top-level, so it outlives each test: stopServices must run to empty it.
 */
private val started = mutableListOf<ServiceController<IntercomService>>()

/** IntercomService started with [intent] as Android starts it: onCreate, then onStartCommand. */
fun runService(intent: Intent) =
    Robolectric.buildService(IntercomService::class.java, intent).create().startCommand(0, 1).also { started += it }

/** IntercomService as the app starts it: an ACTION_JOIN intent. */
fun joinService(roomId: String, name: String = "Alex", host: Boolean = false, hostKey: String = "") = runService(
    Intent(app, IntercomService::class.java).setAction(IntercomService.ACTION_JOIN)
        .putExtra(IntercomService.EXTRA_ROOM_ID, roomId).putExtra(IntercomService.EXTRA_NAME, name)
        .putExtra(IntercomService.EXTRA_IS_HOST, host).putExtra(IntercomService.EXTRA_HOST_KEY, hostKey)
)

/** Destroys the services a test started and clears the process-wide state. */
fun stopServices() {
    started.forEach { it.destroy() }
    started.clear()
    // Reset after destroy, so anything onDestroy writes to AppState is cleared too.
    AppState.reset()
}

fun send(service: IntercomService, action: String, vararg extras: Pair<String, String>) {
    val intent = Intent(app, IntercomService::class.java).setAction(action)
    extras.forEach { intent.putExtra(it.first, it.second) }
    // Called on the instance itself, not through its controller; startId 2 follows the 1
    // runService used.
    service.onStartCommand(intent, 0, 2)
}

/** Another rider on the relay: a plain socket client that keeps what the relay sends it. */
class Peer(roomId: String, val identity: String, val name: String) : AutoCloseable {
    private val socket: Socket
    val received = LinkedBlockingQueue<JSONObject>()

    init {
        val info = runBlocking { ApiClient.joinToken(roomId, identity, name) }
        val port = info.serverUrl.substringAfterLast(':').toInt()
        socket = Socket("127.0.0.1", port)
        send(JSONObject().put("type", "join").put("token", info.token))
        val reader = socket.getInputStream().bufferedReader()
        Thread {
            // The thread ends when the relay closes the socket (readLine gives null) or reading
            // fails.
            runCatching { while (true) received.add(JSONObject(reader.readLine() ?: break)) }
        }.apply { isDaemon = true }.start()
        // Takes the first message, the welcome, off the queue; waits up to 5 s, and goes on even
        // if none came.
        received.poll(5, TimeUnit.SECONDS)
    }

    fun send(json: JSONObject) = socket.getOutputStream().write("$json\n".toByteArray())

    fun data(bytes: ByteArray) = send(JSONObject().put("type", "data").put("data", Base64.getEncoder().encodeToString(bytes)))

    /** The next data message from the relay, as the text another rider sent. */
    fun nextData(): String? {
        while (true) {
            // Other message types are dropped; null after 5 s without any message.
            val json = received.poll(5, TimeUnit.SECONDS) ?: return null
            // Decoded with the platform's default charset.
            if (json.optString("type") == "data") return String(Base64.getDecoder().decode(json.getString("data")))
        }
    }

    override fun close() = socket.close()
}

/** An HTTP server that answers every request 500 and notes when each came (the main looper's clock). */
class FailingServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val times = CopyOnWriteArrayList<Long>()

    init {
        http.createContext("/") {
            // Robolectric's uptimeMillis is the fake clock, so gaps between entries measure retry
            // delays in looper time.
            times += SystemClock.uptimeMillis()
            // Length -1 sends no body.
            it.sendResponseHeaders(500, -1)
            it.close()
        }
        http.start()
        // Overwrites the same property startServer sets; whichever is set last wins.
        System.setProperty("riderintercom.api_base_url", "http://127.0.0.1:${http.address.port}")
    }

    override fun close() = http.stop(0)
}

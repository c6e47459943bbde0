// Stand-in for the ride server (the *.php calls of ApiClient) and for the LiveKit media server, which
// can't be had here: an HTTP API and a room relay on 127.0.0.1, rooms kept in memory. The relay speaks
// the line protocol of the LiveKit stand-in in stubs/livekit (one JSON object a line); no audio flows,
// so a rider marks itself speaking. Tests start and stop it in-process; main() runs it alone.
package rideserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RideServer(@Volatile var versionName: String = "2.8.1") : AutoCloseable {

    private class Member(val identity: String, val name: String, val socket: Socket) {
        val out = PrintWriter(socket.getOutputStream().bufferedWriter(Charsets.UTF_8), true)
        var speaking = false
        fun send(json: JSONObject) = synchronized(out) { out.println(json) }
    }

    private class Ride(val id: String, val name: String, val hostKey: String) {
        val members = LinkedHashMap<String, Member>()
        val barred = HashSet<String>()
    }

    private class Grant(val roomId: String, val identity: String, val name: String)

    private class Refused(val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val rides = HashMap<String, Ride>()
    private val grants = HashMap<String, Grant>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val relay = ServerSocket(0, 50, loopback)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"
    val relayUrl get() = "ws://127.0.0.1:${relay.localPort}"

    init {
        post("create.php") { body ->
            val ride = Ride(UUID.randomUUID().toString().take(8).uppercase(), body.optString("name", "Ride"), UUID.randomUUID().toString())
            rides[ride.id] = ride
            ok().put("room_id", ride.id).put("host_key", ride.hostKey).put("room_name", ride.name).put("server_url", relayUrl)
        }
        post("token.php") { body ->
            val ride = ride(body)
            val identity = body.getString("identity")
            if (identity in ride.barred) throw Refused(403, "You were removed from this ride")
            val token = UUID.randomUUID().toString()
            grants[token] = Grant(ride.id, identity, body.optString("name"))
            ok().put("server_url", relayUrl).put("token", token).put("room_name", ride.name)
        }
        post("kick.php") { body ->
            val ride = hostsRide(body)
            val identity = body.getString("identity")
            ride.barred += identity
            ride.members[identity]?.socket?.close()
            ok()
        }
        post("end.php") { body ->
            val ride = hostsRide(body)
            val ended = JSONObject().put("t", "ended").put("id", ride.id).toString().toByteArray()
            ride.members.values.forEach { it.send(data("", ended)); it.socket.close() } // sent by the server, from no rider
            ride.members.clear()
            rides.remove(ride.id)
            ok()
        }
        post("cleanup.php") { body ->
            rides[body.optString("room_id")]?.members?.remove(body.optString("identity"))?.socket?.close()
            ok()
        }
        post("room.php") { body ->
            val ride = rides[body.optString("room_id")]
            if (ride == null) ok().put("exists", false)
            else ok().put("exists", true).put("room_name", ride.name).put("count", ride.members.size)
        }
        http.createContext("/version.php") { reply(it, 200, ok().put("version_name", versionName)) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.start()
        daemon { while (!relay.isClosed) runCatching { relay.accept() }.getOrNull()?.let { s -> daemon { serve(s) } } }
    }

    override fun close() {
        http.stop(0)
        relay.close()
        synchronized(lock) { rides.values.forEach { r -> r.members.values.forEach { it.socket.close() } } }
    }

    // ---- HTTP API ----

    private fun ok() = JSONObject().put("ok", true)

    private fun post(path: String, handle: (JSONObject) -> JSONObject) {
        http.createContext("/$path") { exchange ->
            val reply = try {
                val body = JSONObject(exchange.requestBody.bufferedReader().readText())
                synchronized(lock) { handle(body) }
            } catch (e: Refused) {
                reply(exchange, e.code, JSONObject().put("ok", false).put("error", e.message))
                return@createContext
            } catch (e: Exception) {
                reply(exchange, 400, JSONObject().put("ok", false).put("error", "Bad request"))
                return@createContext
            }
            reply(exchange, 200, reply)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ride(body: JSONObject) = rides[body.optString("room_id")] ?: throw Refused(404, "This ride does not exist")

    private fun hostsRide(body: JSONObject): Ride {
        val ride = ride(body)
        if (body.optString("host_key") != ride.hostKey) throw Refused(403, "Only the host can do that")
        return ride
    }

    // ---- Room relay ----

    private fun data(from: String, bytes: ByteArray) =
        JSONObject().put("type", "data").put("identity", from).put("data", Base64.getEncoder().encodeToString(bytes))

    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        val member: Member
        val ride: Ride
        val join = runCatching { JSONObject(reader.readLine()) }.getOrNull()
        synchronized(lock) {
            // Removing the grant makes each token good for one join only, unlike a LiveKit access
            // token, a signed JWT that can be used again until it expires.
            val grant = grants.remove(join?.optString("token"))
            val found = grant?.let { rides[it.roomId] }
            if (grant == null || found == null || grant.identity in found.barred) {
                Member("", "", socket).send(JSONObject().put("type", "error").put("message", "Invalid token"))
                socket.close()
                return
            }
            ride = found
            member = Member(grant.identity, grant.name, socket)
            ride.members.remove(member.identity)?.socket?.close()
            val present = JSONArray()
            ride.members.values.forEach { present.put(JSONObject().put("identity", it.identity).put("name", it.name)) }
            member.send(JSONObject().put("type", "welcome").put("identity", member.identity).put("name", member.name).put("participants", present))
            others(ride, member).forEach { it.send(JSONObject().put("type", "joined").put("identity", member.identity).put("name", member.name)) }
            ride.members[member.identity] = member
        }
        runCatching {
            while (true) {
                val json = JSONObject(reader.readLine() ?: break)
                synchronized(lock) {
                    when (json.optString("type")) {
                        "data" -> others(ride, member).forEach {
                            it.send(data(member.identity, Base64.getDecoder().decode(json.getString("data"))))
                        }
                        "speaking" -> {
                            // A LiveKit server finds active speakers from audio levels; this relay
                            // instead takes each member's own speaking flag and sends the whole
                            // speaking list to every member, the sender included, on each change.
                            member.speaking = json.optBoolean("on")
                            val ids = JSONArray(ride.members.values.filter { it.speaking }.map { it.identity })
                            ride.members.values.forEach { it.send(JSONObject().put("type", "speakers").put("ids", ids)) }
                        }
                    }
                }
            }
        }
        socket.close()
        synchronized(lock) {
            if (ride.members[member.identity] === member) {
                ride.members.remove(member.identity)
                ride.members.values.forEach { it.send(JSONObject().put("type", "left").put("identity", member.identity)) }
            }
        }
    }

    private fun others(ride: Ride, member: Member) = ride.members.values.filter { it !== member }

    private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()
}

/** Runs the stand-in alone: `RideServer [version]`; prints its addresses and serves until stopped. */
fun main(args: Array<String>) {
    val server = RideServer(args.firstOrNull() ?: "2.8.1")
    println("Ride API: ${server.baseUrl}  relay: ${server.relayUrl}")
    Thread.currentThread().join()
}

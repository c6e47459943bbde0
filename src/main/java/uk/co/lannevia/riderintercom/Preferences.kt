/*
 * Keeps this install's identity, settings and last-joined room in a private SharedPreferences
 * file. Each getter reads one key with a default, and each setter writes with apply(), so later
 * reads in this process see the value at once while the disk write finishes in the background. The
 * last room is spread over four keys that saveLastRoom, lastRoom and clearLastRoom keep in step.
 */
package uk.co.lannevia.riderintercom

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Preferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("rider_intercom", Context.MODE_PRIVATE)

    /**
     * A stable, anonymous identity for this install. It is random and carries no
     * personal data.
     */
    fun deviceIdentity(): String {
        // A stored non-blank identity is returned as is, while a missing or blank value falls
        // through and is replaced.
        prefs.getString("device_identity", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // A random UUID with its four dashes removed gives 32 hex digits after the d- prefix.
        val identity = "d-" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("device_identity", identity).apply()
        return identity
    }

    /**
     * Empty or whitespace-only names read back as null, the same as when no name is set.
     */
    fun displayName(): String? = prefs.getString("display_name", null)?.takeIf { it.isNotBlank() }

    fun setDisplayName(name: String) {
        // Trimming before storing means a name of only spaces is saved empty, and displayName then
        // returns null.
        prefs.edit().putString("display_name", name.trim()).apply()
    }

    /** Whether announcements are enabled. Defaults on. */
    fun announcementsEnabled(): Boolean = prefs.getBoolean("announcements_enabled", true)

    fun setAnnouncementsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("announcements_enabled", enabled).apply()
    }

    /** Whether audible tones play on connection-state changes. Defaults on. */
    fun connectionTonesEnabled(): Boolean = prefs.getBoolean("connection_tones_enabled", true)

    fun setConnectionTonesEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("connection_tones_enabled", enabled).apply()
    }

    /** Whether wind noise reduction is applied to the microphone. Defaults off. */
    fun windNoiseReductionEnabled(): Boolean = prefs.getBoolean("wind_noise_reduction", false)

    fun setWindNoiseReductionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("wind_noise_reduction", enabled).apply()
    }

    fun saveLastRoom(room: LastRoom) {
        prefs.edit()
            .putString("last_room_id", room.roomId)
            .putString("last_room_name", room.roomName)
            .putBoolean("last_room_host", room.isHost)
            .putString("last_room_hostkey", room.hostKey)
            .apply()
    }

    fun lastRoom(): LastRoom? {
        // Only the room id decides whether a last room exists; a missing name falls back to Ride
        // and a missing host key to an empty string.
        val id = prefs.getString("last_room_id", null) ?: return null
        return LastRoom(
            roomId = id,
            roomName = prefs.getString("last_room_name", null) ?: "Ride",
            isHost = prefs.getBoolean("last_room_host", false),
            hostKey = prefs.getString("last_room_hostkey", null) ?: "",
        )
    }

    fun clearLastRoom() {
        // Removes all four keys that saveLastRoom writes, so lastRoom returns null afterwards.
        prefs.edit()
            .remove("last_room_id")
            .remove("last_room_name")
            .remove("last_room_host")
            .remove("last_room_hostkey")
            .apply()
    }
}

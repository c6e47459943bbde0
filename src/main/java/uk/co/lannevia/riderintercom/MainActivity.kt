package uk.co.lannevia.riderintercom

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uk.co.lannevia.riderintercom.databinding.ActivityMainBinding
import uk.co.lannevia.riderintercom.databinding.DialogInputBinding
import uk.co.lannevia.riderintercom.databinding.DialogSettingsBinding
import uk.co.lannevia.riderintercom.databinding.DialogShareBinding

/**
 * The app's one screen: home (rider name, new ride, join, recent ride) while not in a room, and
 * the room (riders, mute, leave, share) while [IntercomService] holds one, following [AppState].
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Preferences

    private var busy = false
    private var shownInRoom: Boolean? = null
    private var recentJob: Job? = null
    private var pendingJoin: Intent? = null

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val join = pendingJoin
        pendingJoin = null
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            join?.let { ContextCompat.startForegroundService(this, it) }
        } else {
            toast("The microphone permission is needed to talk")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Preferences(this)
        showName()

        binding.editNameButton.setOnClickListener {
            askInput("Rider name", "Your name", prefs.displayName(), "Enter your name") {
                prefs.setDisplayName(it)
                showName()
            }
        }
        binding.newRideButton.setOnClickListener {
            askInput("New ride", "Ride name", null, "Enter a ride name") { createRide(it) }
        }
        binding.joinRideButton.setOnClickListener {
            askInput("Join ride", "Ride code or link", null, "Enter a ride code or link") {
                join(rideCode(it), "", false)
            }
        }
        binding.rejoinButton.setOnClickListener {
            prefs.lastRoom()?.let { join(it.roomId, it.hostKey, it.isHost) }
        }
        binding.homeSettingsButton.setOnClickListener { showSettings() }
        binding.settingsButton.setOnClickListener { showSettings() }
        binding.muteButton.setOnClickListener { send(Intent(IntercomService.ACTION_TOGGLE_MUTE)) }
        binding.leaveButton.setOnClickListener { leave() }
        binding.shareButton.setOnClickListener { showShare() }

        lifecycleScope.launch { AppState.state.collect { render(it) } }
    }

    // ---- State ----

    private fun render(state: IntercomUiState) {
        binding.homePanel.visibility = if (state.inRoom) View.GONE else View.VISIBLE
        binding.roomPanel.visibility = if (state.inRoom) View.VISIBLE else View.GONE
        val connecting = state.status == ConnectionStatus.CONNECTING || state.status == ConnectionStatus.RECONNECTING
        binding.progress.visibility = if (busy || connecting) View.VISIBLE else View.GONE
        val panelChanged = shownInRoom != state.inRoom
        shownInRoom = state.inRoom
        if (state.inRoom) {
            renderRoom(state)
            return
        }
        if (panelChanged) showRecent()
        state.errorMessage?.let {
            toast(it)
            AppState.update { it.copy(errorMessage = null) }
        }
    }

    private fun renderRoom(state: IntercomUiState) {
        binding.roomTitle.text = state.roomName ?: "Ride"
        val status = when (state.status) {
            ConnectionStatus.IDLE -> "Not connected"
            ConnectionStatus.CONNECTING -> "Connecting…"
            ConnectionStatus.CONNECTED -> "Connected"
            ConnectionStatus.RECONNECTING -> "Reconnecting…"
            ConnectionStatus.ERROR -> "Connection error"
        }
        binding.statusText.text = state.errorMessage?.let { "$status: $it" } ?: status
        binding.muteButton.setIconResource(if (state.muted) R.drawable.ic_mic_off else R.drawable.ic_mic)
        binding.muteButton.text = if (state.muted) "Muted: tap to talk" else "Live: tap to mute"

        binding.riderList.removeAllViews()
        for (rider in state.riders) {
            val dot = SpannableString("●  ")
            val color = if (rider.presence == Presence.GREEN) R.color.green else R.color.yellow
            dot.setSpan(ForegroundColorSpan(getColor(color)), 0, 1, 0)
            val label = rider.name + (if (rider.isSelf) " (you)" else "") + (if (rider.speaking) " · speaking" else "")
            binding.riderList.addView(TextView(this).apply {
                text = TextUtils.concat(dot, label)
                textSize = 18f
                setTextColor(getColor(if (rider.speaking) R.color.orange else R.color.white))
                setPadding(0, 24, 0, 24)
                if (state.isHost && !rider.isSelf) setOnClickListener { confirmKick(rider) }
            })
        }
    }

    private fun showName() {
        binding.nameLabel.text = prefs.displayName() ?: "Set your rider name"
    }

    private fun showRecent() {
        recentJob?.cancel()
        val last = prefs.lastRoom()
        binding.recentCard.visibility = if (last == null) View.GONE else View.VISIBLE
        last ?: return
        binding.recentName.text = last.roomName
        binding.recentCount.text = ""
        recentJob = lifecycleScope.launch {
            val info = runCatching { ApiClient.roomInfo(last.roomId) }.getOrNull() ?: return@launch
            if (!info.exists) {
                prefs.clearLastRoom()
                binding.recentCard.visibility = View.GONE
            } else {
                binding.recentName.text = info.roomName
                binding.recentCount.text = if (info.count == 1) "1 rider" else "${info.count} riders"
            }
        }
    }

    // ---- Home ----

    /** dialog_input; [onDone] gets the trimmed text, and a blank entry keeps the dialog open. */
    private fun askInput(title: String, hint: String, prefill: String?, blankError: String, onDone: (String) -> Unit) {
        val input = DialogInputBinding.inflate(layoutInflater)
        input.inputLayout.hint = hint
        input.input.setText(prefill)
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(input.root)
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val text = input.input.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                input.inputLayout.error = blankError
            } else {
                dialog.dismiss()
                onDone(text)
            }
        }
    }

    private fun createRide(name: String) {
        busy = true
        render(AppState.state.value)
        lifecycleScope.launch {
            try {
                val room = ApiClient.createRide(name)
                join(room.roomId, room.hostKey, true)
            } catch (e: Exception) {
                toast(e.message ?: "Could not create the ride")
            } finally {
                busy = false
                render(AppState.state.value)
            }
        }
    }

    private fun join(roomId: String, hostKey: String, isHost: Boolean) {
        val intent = Intent(this, IntercomService::class.java)
            .setAction(IntercomService.ACTION_JOIN)
            .putExtra(IntercomService.EXTRA_ROOM_ID, roomId)
            .putExtra(IntercomService.EXTRA_HOST_KEY, hostKey)
            .putExtra(IntercomService.EXTRA_IS_HOST, isHost)
            .putExtra(IntercomService.EXTRA_NAME, prefs.displayName().orEmpty())
        val wanted = listOf(Manifest.permission.RECORD_AUDIO) +
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = wanted.filterNot(::granted)
        if (missing.isEmpty()) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            pendingJoin = intent
            permissionRequest.launch(missing.toTypedArray())
        }
    }

    private fun showSettings() {
        val settings = DialogSettingsBinding.inflate(layoutInflater)
        settings.announceSwitch.isChecked = prefs.announcementsEnabled()
        settings.tonesSwitch.isChecked = prefs.connectionTonesEnabled()
        settings.windSwitch.isChecked = prefs.windNoiseReductionEnabled()
        settings.announceSwitch.setOnCheckedChangeListener { _, on -> prefs.setAnnouncementsEnabled(on) }
        settings.tonesSwitch.setOnCheckedChangeListener { _, on -> prefs.setConnectionTonesEnabled(on) }
        settings.windSwitch.setOnCheckedChangeListener { _, on -> prefs.setWindNoiseReductionEnabled(on) }
        settings.versionText.text = "Version ${BuildConfig.VERSION_NAME}"
        settings.updateButton.setOnClickListener {
            settings.updateStatus.text = "Checking…"
            lifecycleScope.launch {
                val latest = ApiClient.latestVersion()
                settings.updateStatus.text = when {
                    latest == null -> "Could not check for updates"
                    isNewerVersion(latest, BuildConfig.VERSION_NAME) -> "Version $latest is available"
                    else -> "You are up to date"
                }
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Settings")
            .setView(settings.root)
            .setPositiveButton("Close", null)
            .show()
    }

    // ---- Room ----

    private fun confirmKick(rider: Rider) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Remove ${rider.name}?")
            .setMessage("${rider.name} will be removed from the ride.")
            .setPositiveButton("Remove") { _, _ ->
                send(
                    Intent(IntercomService.ACTION_KICK)
                        .putExtra(IntercomService.EXTRA_IDENTITY, rider.identity)
                        .putExtra(IntercomService.EXTRA_NAME, rider.name)
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun leave() {
        if (!AppState.state.value.isHost) {
            send(Intent(IntercomService.ACTION_LEAVE))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Leave the ride?")
            .setMessage("You are the host. You can leave, or end the ride for everyone.")
            .setPositiveButton("End ride") { _, _ -> endRide() }
            .setNeutralButton("Leave") { _, _ -> send(Intent(IntercomService.ACTION_LEAVE)) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun endRide() {
        val last = prefs.lastRoom() ?: return
        lifecycleScope.launch {
            try {
                ApiClient.endRide(last.roomId, last.hostKey)
            } catch (e: Exception) {
                toast(e.message ?: "Could not end the ride")
            }
        }
    }

    private fun showShare() {
        val link = SHARE_LINK + (AppState.state.value.roomId ?: return)
        val share = DialogShareBinding.inflate(layoutInflater)
        share.linkText.text = link
        share.qrImage.setImageBitmap(qrCode(link))
        val dialog = MaterialAlertDialogBuilder(this).setView(share.root).show()
        share.copyButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Ride link", link))
            toast("Link copied")
        }
        share.shareLinkButton.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(send, "Share ride"))
        }
        share.closeButton.setOnClickListener { dialog.dismiss() }
    }

    // ---- Helpers ----

    private fun send(intent: Intent) {
        startService(intent.setClass(this, IntercomService::class.java))
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        /** The shared link to a ride: this prefix and the ride code. */
        val SHARE_LINK = BuildConfig.API_BASE_URL + "join?room="

        private const val QR_SIZE = 512

        /** A ride code as typed, or taken from a shared link. */
        fun rideCode(text: String): String = text.substringAfterLast("room=").substringBefore('&').trim()

        /** True when [latest] is a newer dotted version than [current], compared number by number. */
        fun isNewerVersion(latest: String, current: String): Boolean {
            val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
            val b = current.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }

        private fun qrCode(text: String): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
            val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
        }
    }
}

package uk.co.lannevia.riderintercom

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rideserver.RideServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: RideServer
    private lateinit var activity: MainActivity
    private val prefs get() = Preferences(app)

    @Before
    fun setUp() {
        server = startServer()
        prefs.setDisplayName("Alex")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        stopServices()
        server.close()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun click(id: Int) = view<View>(id).performClick().also { idleFor(0) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into dialog_input and presses OK. */
    private fun enter(text: String) {
        dialog().findViewById<EditText>(R.id.input)!!.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
    }

    private fun nextJoin(): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(app).nextStartedService?.also { intent = it } != null }
        assertEquals(IntercomService.ACTION_JOIN, intent!!.action)
        return intent!!
    }

    /** Hands the intents the screen sent to the running service, as Android does. */
    private fun deliver(service: IntercomService) {
        idleFor(0)
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 9)
    }

    private fun ride() = runBlocking { ApiClient.createRide("Sunday run") }

    private fun inRoom(host: Boolean = false, hostKey: String? = null): Pair<CreatedRoom, IntercomService> {
        val ride = ride()
        val service = joinService(ride.roomId, host = host, hostKey = hostKey ?: ride.hostKey).get()
        open()
        waitFor { state.status == ConnectionStatus.CONNECTED }
        return ride to service
    }

    private fun row(name: String) = view<LinearLayout>(R.id.riderList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.firstOrNull { name in it.text }
    }

    private fun presenceColor(name: String) =
        (row(name)!!.text as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor

    @Test
    fun startShowsHomeWithTheSavedRiderName() {
        open()
        assertEquals(View.VISIBLE, view<View>(R.id.homePanel).visibility)
        assertEquals(View.GONE, view<View>(R.id.roomPanel).visibility)
        assertEquals("Alex", view<TextView>(R.id.nameLabel).text.toString())
    }

    @Test
    fun riderNameIsSavedAndABlankOneRefused() {
        open()
        click(R.id.editNameButton)
        assertEquals("Alex", dialog().findViewById<EditText>(R.id.input)!!.text.toString())
        enter("   ")
        assertTrue(dialog().isShowing)
        assertEquals("Enter your name", dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.error)
        enter(" Sam ")
        assertFalse(dialog().isShowing)
        assertEquals("Sam", view<TextView>(R.id.nameLabel).text.toString())
        assertEquals("Sam", prefs.displayName())
    }

    @Test
    fun newRideStartsTheServiceAsHostAndShowsTheRoom() {
        open()
        click(R.id.newRideButton)
        enter("Sunday run")
        val join = nextJoin()
        assertTrue(join.getBooleanExtra(IntercomService.EXTRA_IS_HOST, false))
        assertEquals("Alex", join.getStringExtra(IntercomService.EXTRA_NAME))
        assertTrue(join.getStringExtra(IntercomService.EXTRA_HOST_KEY)!!.isNotBlank())
        runService(join)
        waitFor { state.status == ConnectionStatus.CONNECTED }
        assertEquals(View.VISIBLE, view<View>(R.id.roomPanel).visibility)
        assertEquals("Sunday run", view<TextView>(R.id.roomTitle).text.toString())
        assertEquals("Connected", view<TextView>(R.id.statusText).text.toString())
        assertEquals(View.GONE, view<View>(R.id.progress).visibility)
    }

    @Test
    fun joinTakesTheSharedLinkAndAMissingRideShowsTheServersError() {
        val ride = ride()
        open()
        click(R.id.joinRideButton)
        enter(MainActivity.SHARE_LINK + ride.roomId)
        val join = nextJoin()
        assertEquals(ride.roomId, join.getStringExtra(IntercomService.EXTRA_ROOM_ID))
        assertFalse(join.getBooleanExtra(IntercomService.EXTRA_IS_HOST, true))
        click(R.id.joinRideButton)
        enter("NOPE")
        runService(nextJoin())
        waitFor { ShadowToast.getTextOfLatestToast() == "This ride does not exist" }
        assertEquals(View.VISIBLE, view<View>(R.id.homePanel).visibility)
    }

    @Test
    fun joiningWithoutTheMicrophoneSaysSo() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        click(R.id.joinRideButton)
        enter("ABC")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("The microphone permission is needed to talk", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun recentRideShowsItsCountRejoinsAndHidesWhenGone() {
        val ride = ride()
        prefs.saveLastRoom(LastRoom(ride.roomId, "Sunday run", true, ride.hostKey))
        Peer(ride.roomId, "p1", "Sam").use {
            open()
            waitFor { view<TextView>(R.id.recentCount).text.toString() == "1 rider" }
        }
        click(R.id.rejoinButton)
        val join = nextJoin()
        assertEquals(ride.roomId, join.getStringExtra(IntercomService.EXTRA_ROOM_ID))
        assertEquals(ride.hostKey, join.getStringExtra(IntercomService.EXTRA_HOST_KEY))
        assertTrue(join.getBooleanExtra(IntercomService.EXTRA_IS_HOST, false))

        runBlocking { ApiClient.endRide(ride.roomId, ride.hostKey) }
        open()
        waitFor { view<View>(R.id.recentCard).visibility == View.GONE }
        assertNull(prefs.lastRoom())
    }

    @Test
    fun settingsSwitchesAndTheUpdateCheck() {
        server.versionName = "2.10.0"
        open()
        click(R.id.homeSettingsButton)
        val settings = dialog()
        settings.findViewById<View>(R.id.windSwitch)!!.performClick()
        settings.findViewById<View>(R.id.announceSwitch)!!.performClick()
        assertTrue(prefs.windNoiseReductionEnabled())
        assertFalse(prefs.announcementsEnabled())
        assertTrue(prefs.connectionTonesEnabled())
        assertEquals("Version 2.8.1", settings.findViewById<TextView>(R.id.versionText)!!.text.toString())
        val status = settings.findViewById<TextView>(R.id.updateStatus)!!
        for ((version, says) in listOf("2.10.0" to "Version 2.10.0 is available", "2.8.1" to "You are up to date")) {
            server.versionName = version
            settings.findViewById<View>(R.id.updateButton)!!.performClick()
            waitFor { status.text.toString() == says }
        }
        server.close()
        settings.findViewById<View>(R.id.updateButton)!!.performClick()
        waitFor { status.text.toString() == "Could not check for updates" }
    }

    @Test
    fun aLostConnectionSaysReconnectingWithTheErrorAndShowsProgress() {
        inRoom()
        server.close()
        waitFor { view<TextView>(R.id.statusText).text.startsWith("Reconnecting…: ") }
        assertEquals(View.VISIBLE, view<View>(R.id.progress).visibility)
    }

    @Test
    fun ridersArePresentSpeakingOrDropped() {
        val (ride, _) = inRoom()
        Peer(ride.roomId, "p1", "Sam").use { peer ->
            waitFor { row("Sam") != null }
            assertEquals(app.getColor(R.color.green), presenceColor("Sam"))
            assertTrue("(you)" in row("Alex")!!.text)
            peer.send(JSONObject().put("type", "speaking").put("on", true))
            waitFor { "speaking" in row("Sam")!!.text }
            assertEquals(app.getColor(R.color.orange), row("Sam")!!.currentTextColor)
        }
        waitFor { presenceColor("Sam") == app.getColor(R.color.yellow) }
    }

    @Test
    fun hostRemovesARiderAfterConfirmingAndARiderCannot() {
        val (ride, service) = inRoom(host = true)
        Peer(ride.roomId, "p1", "Sam").use {
            waitFor { row("Sam") != null }
            assertFalse(row("Alex")!!.hasOnClickListeners())
            row("Sam")!!.performClick()
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            deliver(service)
            waitFor { row("Sam") == null }
        }
        AppState.update { it.copy(isHost = false) }
        Peer(ride.roomId, "p2", "Kim").use {
            waitFor { row("Kim") != null }
            assertFalse(row("Kim")!!.hasOnClickListeners())
        }
    }

    @Test
    fun muteFollowsTheService() {
        val (_, service) = inRoom()
        click(R.id.muteButton)
        deliver(service)
        waitFor { view<TextView>(R.id.muteButton).text.toString() == "Muted: tap to talk" }
    }

    @Test
    fun aRiderLeavesAndHomeShowsAgain() {
        val (_, service) = inRoom()
        click(R.id.leaveButton)
        deliver(service)
        waitFor { view<View>(R.id.homePanel).visibility == View.VISIBLE }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theHostEndsTheRideForEveryone() {
        inRoom(host = true)
        click(R.id.leaveButton)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { view<View>(R.id.homePanel).visibility == View.VISIBLE }
        assertEquals("The host ended the ride", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedEndIsShownAndTheRideGoesOn() {
        inRoom(host = true, hostKey = "not the key")
        click(R.id.leaveButton)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Only the host can do that" }
        assertEquals(ConnectionStatus.CONNECTED, state.status)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareShowsTheLinkAsTextAndQrCodeCopiesAndShares() {
        val (ride, _) = inRoom()
        val link = MainActivity.SHARE_LINK + ride.roomId
        click(R.id.shareButton)
        val share = dialog()
        assertEquals(link, share.findViewById<TextView>(R.id.linkText)!!.text.toString())
        val qr = (share.findViewById<android.widget.ImageView>(R.id.qrImage)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(link, decoded.text)
        share.findViewById<View>(R.id.copyButton)!!.performClick()
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        share.findViewById<View>(R.id.shareLinkButton)!!.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(link, (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        share.findViewById<View>(R.id.closeButton)!!.performClick()
        assertFalse(share.isShowing)
    }
}

package uk.co.lannevia.riderintercom

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rideserver.RideServer

/**
 * The start (README): does Android's part and no more. Starts the stand-in ride server on loopback,
 * points the app at it, creates MainActivity as Android does and writes the screen to
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        // use closes the server on the way out, so its HTTP port and relay stop once the screen is
        // written.
        RideServer().use { server ->
            System.setProperty("riderintercom.api_base_url", server.baseUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Runs what setup left queued on the main looper, so the frame drawn next shows it.
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            // The qualifier's 411x891 dp at xhdpi (2 px per dp) gives 822x1782 px.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // -Dscreen overrides the path; a relative path resolves against the working directory.
            val file = File(System.getProperty("screen", "target/screen.png")).absoluteFile
            // PNG is lossless, so Android ignores the quality value 100.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $file")
        }
    }
}

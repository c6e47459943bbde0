package uk.co.lannevia.riderintercom

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun startShowsHomeWithSavedRiderName() {
        Preferences(RuntimeEnvironment.getApplication()).setDisplayName("Alex")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homePanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.roomPanel).visibility)
        assertEquals("Alex", activity.findViewById<android.widget.TextView>(R.id.nameLabel).text.toString())
    }
}

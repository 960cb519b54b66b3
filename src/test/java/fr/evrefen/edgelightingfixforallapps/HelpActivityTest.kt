/*
 * Starts HelpActivity under Robolectric and checks three effects of its setup in one run: the
 * window keeps the screen on, the banner has had an ad requested, and the opendisplay view
 * launches the system display settings.
 */
package fr.evrefen.edgelightingfixforallapps

import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    @Test
    fun keepsScreenOnOpensDisplaySettingsAndLoadsBanner() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.findViewById<AdView>(R.id.adView)!!.isLoaded)
        // Under Robolectric the launch is recorded rather than shown, so nextStartedActivity
        // yields the intent this click sent.
        activity.findViewById<View>(R.id.opendisplay)!!.performClick()
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}

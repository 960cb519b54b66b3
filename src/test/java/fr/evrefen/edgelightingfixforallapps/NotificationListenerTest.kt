/*
 * Exercises NotificationListener as a Robolectric service by passing StatusBarNotification objects
 * straight to onNotificationPosted and inspecting what the shadow NotificationManager then holds.
 * The shared setup marks com.example.a active under the name Alpha, marks
 * fr.evrefen.edgelightingforallapps active too and turns the screen off, so each test changes just
 * the one condition it checks. A repost is expected as notification id 1 on the "edge" channel
 * that the service creates on create().
 */
package fr.evrefen.edgelightingfixforallapps

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.preference.PreferenceManager
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Property initialisers and init run in textual order, so the service exists before the
     * preferences below are written; the listener must therefore read them when a notification
     * arrives.
     */
    private val listener = Robolectric.buildService(NotificationListener::class.java).create().get()

    init {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("Activecom.example.a", true).putString("Namecom.example.a", "Alpha")
            .putBoolean("Activefr.evrefen.edgelightingforallapps", true).commit()
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(false)
    }

    private fun post(pkg: String) {
        val posted = Notification.Builder(context, "any").setContentTitle("Hi").setContentText("there").build()
        // Posted with id 5 under the source package; the repost is still looked up as id 1.
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 5, null, 0, 0, posted, Process.myUserHandle(), null, 0))
    }

    @Test
    fun createsSilentHighImportanceChannel() {
        val channel = notifications.getNotificationChannel("edge")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
    }

    @Test
    fun repostsForActiveAppWhileScreenIsOff() {
        post("com.example.a")
        val repost = shadowOf(notifications).getNotification(1)
        assertEquals("edge", repost.channelId)
        // The title becomes the stored Name for the package, and the text joins the original title
        // and text as "title: text".
        assertEquals("Alpha", repost.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi: there", repost.extras.getString(Notification.EXTRA_TEXT))
        // The repost times out after 500 ms, and the wake lock the listener took has been released
        // by the time onNotificationPosted returns.
        assertEquals(500L, repost.timeoutAfter)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun repostsBelowApi26WhereThereAreNoChannels() {
        val sdk = Build.VERSION.SDK_INT
        notifications.deleteNotificationChannel("edge")
        // SDK_INT is overwritten so the listener takes its pre-Oreo path, with the channel deleted
        // to show it is not needed; finally restores the value because the field is static and
        // outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            post("com.example.a")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("Hi: there", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun repostsNothingWhenOffScreenOnPriorityOnlyOrOwnPackage() {
        // Four posts, each stopped by one condition: an inactive package, this app's own package
        // though flagged active, the priority-only filter, and a lit screen.
        post("com.example.b")
        post("fr.evrefen.edgelightingforallapps")
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        post("com.example.a")
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(true)
        post("com.example.a")
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun startCommandToasts() {
        listener.onStartCommand(null, 0, 1)
        assertEquals("service starting", ShadowToast.getTextOfLatestToast())
    }
}

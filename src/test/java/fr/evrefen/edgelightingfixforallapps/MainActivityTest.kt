/*
 * Drives MainActivity under Robolectric against the shadow package manager and the default shared
 * preferences, checking the app list, the stored per-package switches, the notification-access
 * prompt and the row actions. Each test installs packages, builds the activity with setup() and
 * then calls waitForList, so the background scan and its UI-thread step have finished before any
 * row is read. State is checked through preference keys built as a prefix plus a package name
 * ("Active…", "Name…") and a shared "appCounter" integer. Dialog buttons go through click, which
 * idles the main looper before anything is asserted.
 */
package fr.evrefen.edgelightingfixforallapps

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.ads.InterstitialAd
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * nonLocalizedLabel gives the package a label without any resources; that label is what the
     * list shows and sorts by.
     */
    private fun install(pkg: String, label: CharSequence) {
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    }

    /**
     * Bravo is installed before Alpha so the alphabetical order asserted later cannot come from
     * install order.
     */
    private fun start(): MainActivity {
        install("com.example.b", "Bravo")
        install("com.example.a", "Alpha")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForList(activity)
        return activity
    }

    /**
     * AlertDialog delivers button clicks through a Handler message, so without idling the listener
     * would not yet have run when the test asserts.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Child index matches adapter position only because the short list is laid out from its first
     * item and never scrolled.
     */
    private fun row(activity: MainActivity, i: Int) = activity.mRecyclerView.getChildAt(i)

    private fun adapter(activity: MainActivity) = activity.mRecyclerView.adapter as ApkListAdapter

    @Test
    fun listsInstalledAppsSortedByLabelWithStoredSwitches() {
        install("com.example.c", "Charlie")
        // appCounter is seeded with 7 so the test can tell a recount from an increment; only b and
        // c are flagged, a is left unset.
        prefs.edit().putBoolean("Activecom.example.b", true).putBoolean("Activecom.example.c", true).putInt("appCounter", 7).commit()
        val activity = start()
        // Three installed apps give four entries: the label-sorted apps followed by a "Wake on
        // notification" entry.
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Wake on notification"), adapter(activity).apkList.map { it.appName })
        val rows = (0 until 3).map { row(activity, it) }
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), rows.map { it.findViewById<TextView>(R.id.apk_label_tv)!!.text.toString() })
        assertEquals("com.example.a", rows[0].findViewById<TextView>(R.id.apk_package_tv)!!.text.toString())
        assertNotNull(rows[0].findViewById<ImageView>(R.id.apk_icon_iv)!!.drawable)
        assertEquals(listOf(false, true, true), rows.map { it.findViewById<Switch>(R.id.menu_btn)!!.isChecked })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress)!!.visibility)
        // The seeded 7 becomes 2, the number of set Active flags (b and c), so loading recounts
        // the counter rather than adding to it.
        assertEquals(2, prefs.getInt("appCounter", -1))
        // Loading also stores each app's label under "Name" plus its package name.
        assertEquals("Charlie", prefs.getString("Namecom.example.c", null))
    }

    @Test
    fun backgroundScanLeavesTheSharedListToTheUiThread() {
        val scanning = CountDownLatch(1)
        // The label's toString blocks until the latch opens when called on a thread without a
        // Looper; the main thread has one under Robolectric, so only the background scan waits,
        // parked mid-scan while the activity is built.
        install("com.example.a", object : CharSequence by "Alpha" {
            override fun toString(): String {
                if (Looper.myLooper() == null) scanning.await()
                return "Alpha"
            }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Released only after setup() has returned, so the activity is fully created while the
        // scan is still held.
        scanning.countDown()
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0
        // Waits up to about 5 s (500 × 10 ms) until the scan has queued its UI-thread step; the
        // main looper is not idled here, so that step stays pending.
        while (looper.isIdle && waited++ < 500) Thread.sleep(10)
        // With the scan done but its posted step unrun, apkList is expected to be untouched: only
        // the UI-thread step may fill it.
        assertEquals(0, adapter(activity).apkList.size)
        waitForList(activity)
        // Alpha plus the trailing "Wake on notification" entry.
        assertEquals(2, adapter(activity).apkList.size)
    }

    @Test
    fun asksForNotificationAccessOnlyWhenThisPackageHasNone() {
        // The setting is a colon-separated list of component names; this one holds another app's
        // listener, an entry with no slash, and one under fr.evrefen.edgelightingforallapps, and
        // no dialog is expected despite the entry that cannot be parsed.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            "com.other/.Listener:malformed:fr.evrefen.edgelightingforallapps/fr.evrefen.edgelightingfixforallapps.NotificationListener")
        start()
        assertNull(ShadowDialog.getLatestDialog())

        // Only another package's listener now, so the prompt must appear, and its positive button
        // opens notification listener settings.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "com.other/.Listener")
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.authNotifTitle), shadowOf(dialog).title)
        assertEquals(context.getString(R.string.authNotifExplain), shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // An empty setting also counts as no access; declining shows the notWorking toast.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "")
        start()
        click(ShadowDialog.getLatestDialog() as AlertDialog, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(context.getString(R.string.notWorking), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchStoresFlagMovesCounterAndShowsInterstitial() {
        val activity = start()
        val told = ArrayList<String>()
        // The recorder reads the stored flag at call time, so each entry shows whether the switch
        // had saved its new state before the listener was told.
        adapter(activity).mItemClickListener = object : OnContextItemClickListener {
            override fun onItemClicked(packageName: String) {
                told.add(packageName + prefs.getBoolean("Active$packageName", false))
            }
        }
        // mInterstitialAd is private to the adapter, so reflection is used to reach it and count
        // how often it was shown.
        val ads = ApkListAdapter::class.java.getDeclaredField("mInterstitialAd")
        ads.isAccessible = true
        val ad = ads.get(adapter(activity)) as InterstitialAd
        val switch = row(activity, 1).findViewById<Switch>(R.id.menu_btn)!!

        switch.performClick()
        assertEquals(true, prefs.getBoolean("Activecom.example.b", false))
        // The counter follows the flags: 0 to 1 when Bravo is turned on, back to 0 when it is
        // turned off.
        assertEquals(1, prefs.getInt("appCounter", -1))
        // Turning on shows the interstitial once and a new ad is requested right after, so
        // isLoaded is true again; turning off shows nothing and timesShown stays 1.
        assertEquals(1, ad.timesShown)
        assertEquals(true, ad.isLoaded)

        switch.performClick()
        assertEquals(false, prefs.getBoolean("Activecom.example.b", true))
        assertEquals(0, prefs.getInt("appCounter", -1))
        assertEquals(1, ad.timesShown)
        // The flag read in the listener is the old value each time (false while turning on, true
        // while turning off), so the listener runs before the new state is stored.
        assertEquals(listOf("com.example.bfalse", "com.example.btrue"), told)
    }

    @Test
    fun iconCopiesTheAppName() {
        val activity = start()
        // Row 1 is Bravo, second in label order; the icon copies the label, not the package name,
        // and toasts it in quotes.
        row(activity, 1).findViewById<ImageView>(R.id.apk_icon_iv)!!.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Bravo", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("'Bravo' copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openhelpStartsHelp() {
        val activity = start()
        activity.findViewById<View>(R.id.openhelp)!!.performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun demoVersionDialogAnswersYesAndNo() {
        // The dialog is built and shown by hand; a second one is built for the negative answer
        // because the positive click dismisses the first.
        val adapter = adapter(start())
        val dialog = adapter.buildNotificationServiceAlertDialog()
        dialog.show()
        assertEquals(context.getString(R.string.demoVersion), shadowOf(dialog).title)
        assertEquals(context.getString(R.string.demoVersionExplain), shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Yes", ShadowToast.getTextOfLatestToast())
        click(adapter.buildNotificationServiceAlertDialog().apply { show() }, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("No", ShadowToast.getTextOfLatestToast())
    }
}

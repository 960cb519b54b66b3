/*
 * Prints a text snapshot of the app started under Robolectric: each main-screen row with label,
 * package and switch state, the title of any dialog still showing, and a line once
 * NotificationListener has been created. waitForList, defined here and shared by the other tests
 * in this package, lets the activity's background load finish before rows are read.
 */
package fr.evrefen.edgelightingfixforallapps

import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start under Robolectric, run by the README's start command; the default test run leaves it out. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForList(activity)
        println("Main screen:")
        val list = activity.mRecyclerView
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  " + row.findViewById<TextView>(R.id.apk_label_tv)!!.text + " | " +
                row.findViewById<TextView>(R.id.apk_package_tv)!!.text + " | " +
                (if (row.findViewById<Switch>(R.id.menu_btn)!!.isChecked) "on" else "off"))
        }
        val dialog = ShadowDialog.getLatestDialog()
        // getLatestDialog also returns a dialog that has been dismissed, hence the isShowing
        // check.
        if (dialog != null && dialog.isShowing) println("Dialog: " + shadowOf(dialog as android.app.AlertDialog).title)
        Robolectric.buildService(NotificationListener::class.java).create()
        println("NotificationListener created")
    }
}

/** Lets MainActivity's background load finish and its UI-thread step run. */
fun waitForList(activity: MainActivity) {
    val progress = activity.findViewById<View>(R.id.progress)!!
    for (i in 0 until 500) {
        // Each pass advances the main looper's clock by 20 ms and runs what is due, then sleeps 10
        // ms of real time so the background thread can post its step; after 500 passes, about 5 s,
        // it gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The UI-thread step hides the progress view, so GONE marks the list as loaded.
        if (progress.visibility == View.GONE) return
        Thread.sleep(10)
    }
    throw AssertionError("the app list did not load")
}

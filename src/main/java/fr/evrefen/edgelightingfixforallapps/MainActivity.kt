/*
 * Lists the installed apps and asks for notification-listener access, with banner and interstitial
 * ads alongside. onCreate sets up the ads and views. It shows the permission dialog when no
 * enabled listener belongs to this package, attaches the RecyclerView to an adapter over the
 * shared apkList, and then calls loadApk. loadApk reads the installed packages on a background
 * thread and stores each app's label in the default shared preferences. It also stores how many
 * apps are marked active there, sorts the apps by name and hands them to the UI thread. Per-app
 * preference keys are "Active" or "Name" followed by the package name.
 */
package fr.evrefen.edgelightingfixforallapps

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import fr.evrefen.edgelightingfixforallappsforallapps.Apk

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {
    private lateinit var tOpenhelp: TextView
    lateinit var mAdView : AdView
    /**
     * Loaded in onCreate and loaded again right after each showing, so a later help click can show
     * a fresh one.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    lateinit var mRecyclerView: RecyclerView
    /**
     * Holds the same apkList instance, so rows appear only when that list is filled and
     * notifyDataSetChanged is called.
     */
    private lateinit var mAdapter: ApkListAdapter
    /**
     * Visible from launch until loadApk's UI-thread block hides it.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    //notifications
    val ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners"
    /**
     * Settings screen where the user grants notification access, opened by the dialog's positive
     * button.
     */
    val ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

    /**
     * Shared with the adapter. loadApk builds and sorts the apps off the UI thread, then fills it
     * and tells the adapter once, on the UI thread.
     */
    private val apkList = ArrayList<Apk>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Keeps the display on only while this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val context = this
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val popUpCounter = sharedPref.getInt("popUpCounter", 0)

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000")

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        tOpenhelp = findViewById(R.id.openhelp)
        tOpenhelp.setOnClickListener {
            val i = Intent(this, HelpActivity::class.java)
            startActivity(i)

            // The help screen opens either way; when no ad is ready, that is only logged.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
            else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        }

        mAdView = findViewById<AdView>(R.id.adView)

        val adRequest = AdRequest.Builder ().build ()
        mAdView.loadAd(adRequest)

        // Asked on every launch until this package shows up among the enabled notification
        // listeners.
        if (!isNotificationServiceEnabled()) {
            buildNotificationServiceAlertDialog().show()
        }

        progressBar = findViewById(R.id.progress)
        mRecyclerView = findViewById(R.id.apk_list_rv)
        mLinearLayoutManager = LinearLayoutManager(context)
        mAdapter = ApkListAdapter(apkList, context)

        mRecyclerView.layoutManager = mLinearLayoutManager
        mRecyclerView.adapter = mAdapter
        // Must run after the adapter exists, because loadApk's UI-thread step calls
        // mAdapter.notifyDataSetChanged.
        loadApk()
    }

    // notifications
    fun isNotificationServiceEnabled(): Boolean{
        // The setting is a colon-separated list of flattened components, such as
        // "a.b/a.b.S:c.d/c.d.T". The loop returns true at the first entry whose package equals
        // ours. A null or empty setting gives false, and entries that unflattenFromString cannot
        // parse are skipped.
        val pkgName = packageName
        val flat = Settings.Secure.getString(contentResolver, ENABLED_NOTIFICATION_LISTENERS)
        if (!TextUtils.isEmpty(flat)) {
            val names = flat.split(":")
            for (i in names) {
                val cn = ComponentName.unflattenFromString(i)
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Only builds the dialog; the caller shows it. Yes opens the listener settings screen, and No
     * only shows a toast.
     */
    fun buildNotificationServiceAlertDialog(): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.authNotifTitle)
        alertDialogBuilder.setMessage(R.string.authNotifExplain)
        alertDialogBuilder.setPositiveButton(R.string.yes) { _, _ -> startActivity(Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        alertDialogBuilder.setNegativeButton(R.string.no) { _, _ -> Toast.makeText(applicationContext, R.string.notWorking, Toast.LENGTH_SHORT).show() }
        return alertDialogBuilder.create()
    }

    private fun loadApk() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        doAsync {
            // Done inside doAsync because listing every installed package can be slow.
            val packs = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)

            with (sharedPref.edit()) {
                // The counter is reset so that each load counts from zero. apply updates the
                // in-memory preferences at once, so the read just below returns 0.
                putInt("appCounter", 0)
                apply()
            }

            var activeCount = sharedPref.getInt("appCounter", 0)
            val apps = ArrayList<Apk>()

            for (p in packs) {
                val appInfo = p.applicationInfo
                val activeKey = "Active"+p.packageName
                val nameKey = "Name"+p.packageName

                val active = sharedPref.getBoolean(activeKey, false)
                // For example, three packages with two of them marked active leave appCounter at
                // 2.
                if(active) {
                    activeCount++
                    with (sharedPref.edit()) {
                        putInt("appCounter", activeCount)
                        apply()
                    }
                }

                with (sharedPref.edit()) {
                    // Saved under "Name" plus the package name; NotificationListener reads this
                    // key to title its repost, and falls back to "App" when it is missing.
                    putString(nameKey, packageManager.getApplicationLabel(appInfo).toString())
                    apply()
                }

                val apk =
                    Apk(
                        appInfo,
                        packageManager.getApplicationLabel(appInfo).toString(),
                        p.packageName,
                        p.versionName,
                        active
                    )

                apps.add(apk)
            }

            if(apps.size > 1)
                apps.sortBy { it.appName }

            // The shared list may only be filled, the adapter notified, and the spinner hidden, on
            // the UI thread.
            uiThread {
                apkList.addAll(apps)
                mAdapter.notifyDataSetChanged()
                progressBar.visibility = View.GONE
            }
        }
    }
}

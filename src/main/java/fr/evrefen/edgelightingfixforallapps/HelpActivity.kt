/*
 * Shows the help screen and keeps the display awake while it is open. Tapping the opendisplay text
 * opens the system display settings, and a banner ad is loaded into adView.
 */
package fr.evrefen.edgelightingfixforallapps

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class HelpActivity : AppCompatActivity() {


    lateinit var mAdView : AdView
    private lateinit var tOpenDisplay : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        this.window.addFlags(FLAG_KEEP_SCREEN_ON)
        tOpenDisplay = findViewById(R.id.opendisplay)
        // Uses the standard Settings action to open the device's display settings page.
        tOpenDisplay.setOnClickListener{ startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))}

        mAdView = findViewById(R.id.adView)
        val adReq = AdRequest.Builder().build()
        mAdView.loadAd(adReq)

        getPreferences(MODE_PRIVATE)
    }
}

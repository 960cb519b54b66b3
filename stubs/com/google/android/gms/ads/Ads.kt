// Stand-in for Google Mobile Ads, which is not rebuilt here: no network and no ad is drawn.
// It keeps only the state that the app's ad calls change.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A plain banner view that layouts can hold. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }
}

/** Loaded by loadAd; show() uses the loaded ad up, so the next one must be requested. */
class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set
    var timesShown = 0
        private set

    /**
     * Marks the ad loaded at once; the SDK loads it asynchronously over the network.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (isLoaded) timesShown++
        isLoaded = false
    }
}

/*
 * Shows a Facebook banner, 50 high, inside a given container view.
 */
package com.vellemex.voicemessagereco.ads

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class FacebookBannerAd(private val container: ViewGroup)  {
    private val adView : AdView = AdView(container.context, "YOUR_PLACEMENT_ID",
        AdSize.BANNER_HEIGHT_50)


    /**
     * Removes old children first so repeated calls keep exactly one banner.
     */
    fun showAd(){
        container.visibility = View.VISIBLE
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd()
    }

    /**
     * Destroys the banner view.
     */
    fun unregisterAd(){
        adView.destroy()
    }
}

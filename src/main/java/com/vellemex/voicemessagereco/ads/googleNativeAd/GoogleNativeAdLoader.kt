/*
 * Fills a FrameLayout with one native content ad. loadNativeAd starts the Mobile Ads SDK, makes
 * the layout visible and sends a single ad request. When a content ad arrives,
 * NativeContentAdCreator builds a view for it, and addAdToLayout puts that view in place of
 * whatever the layout held before.
 */
package com.vellemex.voicemessagereco.ads.googleNativeAd

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.vellemex.voicemessagereco.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions

class GoogleNativeAdLoader(private val frameLayout: FrameLayout) {

    /**
     * The cast needs the FrameLayout to have been inflated with an Activity context. With any
     * other context, construction throws ClassCastException.
     */
    private val context: Activity = frameLayout.context as Activity

    fun loadNativeAd() {

        // Attach an ad load listener to the ad loader that's going to populate the ad layout with ad
        // contents when an ad finishes loading.

        MobileAds.initialize(context, context.getString(R.string.ADS_API_KEY))

        // The layout is shown before the request finishes, so it stays visible with its old
        // contents if the load fails.
        frameLayout.visibility = View.VISIBLE
        val adLoader = AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forContentAd {
                    val contentAdView = NativeContentAdCreator(context, it).create()
                    addAdToLayout(contentAdView)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // Load failures are ignored.
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .build())
                .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun addAdToLayout(adView: View) {

        // Removing the old children first means the layout holds at most one ad view, even when
        // loadNativeAd is called more than once.
        frameLayout.removeAllViews()
        frameLayout.addView(adView)
    }
}

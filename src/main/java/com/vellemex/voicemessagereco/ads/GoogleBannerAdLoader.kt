/*
 * Initializes the Google Mobile Ads SDK with the ADS_API_KEY string resource, makes the banner
 * visible and requests a default ad for it.
 */
package com.vellemex.voicemessagereco.ads

import android.app.Activity
import android.view.View

import com.vellemex.voicemessagereco.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class GoogleBannerAdLoader(private val adView: AdView) {

    private val context = adView.context as Activity

    fun loadAd() {
        MobileAds.initialize(context, context.getString(R.string.ADS_API_KEY))
        adView.visibility = View.VISIBLE
        adView.loadAd(AdRequest.Builder().build())
    }
}

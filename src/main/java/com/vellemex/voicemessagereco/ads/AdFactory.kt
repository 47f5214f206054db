/*
 * Picks the ad implementation for an activity by whether any detected locale has country IL,
 * logging the choice as a Firebase Analytics event first.
 */
package com.vellemex.voicemessagereco.ads

import android.app.Activity
import android.os.Bundle
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.language.IpLocaleDetector
import com.google.firebase.analytics.FirebaseAnalytics

class AdFactory {
    private val ipLocaleDetector = IpLocaleDetector()
    /**
     * Always returns an Ad, built on the activity's sekindoAdWebView or native_ad_container view.
     */
    fun createAd(activity: Activity): Ad {
        return if (isIsrael()) {
            FirebaseAnalytics.getInstance(activity).logEvent("CREATING_SEKINDO_AD", Bundle.EMPTY)
            SekindoAd.makeAd(activity.findViewById(R.id.sekindoAdWebView))
        } else {
            FirebaseAnalytics.getInstance(activity).logEvent("CREATING_FACEBOOK_AD", Bundle.EMPTY)
            FacebookNativeAd(activity.findViewById(R.id.native_ad_container))
        }
    }

    /**
     * Returns null outside IL, so callers must handle having no banner.
     */
    fun createBannerAd(activity: Activity): Ad? {
        return if (isIsrael()) {
            FirebaseAnalytics.getInstance(activity).logEvent("CREATING_SEKINDO_BANNER_AD", Bundle.EMPTY)
            SekindoAd.makeBannerAd(activity.findViewById(R.id.adBannerWebView))
        } else {
            FirebaseAnalytics.getInstance(activity).logEvent("NOT_CREATING_BANNER_AD", Bundle.EMPTY)
            null
        }
    }

    /**
     * Detection reruns on every call; an empty locale list yields false.
     */
    private fun isIsrael() : Boolean{
        val locales = ipLocaleDetector.detect()
        return locales.any { locale->locale.country == "IL" }
    }
}

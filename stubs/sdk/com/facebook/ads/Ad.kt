/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: no served version has the
 * calls this app makes, so this package holds just those members. Nothing is fetched; a load reports
 * a plain placeholder ad as loaded, so the app's own code that shows it runs.
 */
package com.facebook.ads

interface Ad

interface AdListener {
    fun onError(ad: Ad, error: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class AdError

enum class AdSize(val height: Int) {
    BANNER_HEIGHT_50(50)
}

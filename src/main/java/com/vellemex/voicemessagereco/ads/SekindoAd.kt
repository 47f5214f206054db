/*
 * Shows an HTML ad in a given WebView, loaded from a page bundled as a raw resource. The two
 * factory methods pick either the banner page or the full ad page. showAd turns on JavaScript and
 * loads that page, and isAdLoaded checks for it by URL.
 */
package com.vellemex.voicemessagereco.ads

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebView

class SekindoAd private constructor(val webView: WebView, val adFilePath: String) : Ad {


    companion object {

        fun makeBannerAd(webView: WebView): SekindoAd {
            return SekindoAd(webView, "file:///android_res/raw/sekindo_banner.html")
        }

        fun makeAd(webView: WebView): SekindoAd {
            return SekindoAd(webView, "file:///android_res/raw/sekindo_ad.html")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun showAd() {

        webView.visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.settings.textZoom = 100
        webView.loadUrl(adFilePath)
    }

    override fun isAdLoaded() : Boolean {

        // This is true only while the WebView's current URL equals the path exactly, so it is
        // false before showAd runs and after any navigation away from the page.
        return webView.url == adFilePath
    }
}

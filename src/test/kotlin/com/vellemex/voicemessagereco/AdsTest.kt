/*
 * Robolectric tests of the ad classes against a bare Activity that is given the app theme and the
 * recognizer layout, so the ads find their containers there. The tests move the main looper's
 * clock forward by hand, which lets them check timed visibility changes step by step. Google
 * native ads are built from Mockito mocks of the SDK types rather than from a network load, so the
 * tests check only how the creators fill and hide views.
 */
package com.vellemex.voicemessagereco

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeContentAd
import com.vellemex.voicemessagereco.ads.AdFactory
import com.vellemex.voicemessagereco.ads.FacebookBannerAd
import com.vellemex.voicemessagereco.ads.FacebookNativeAd
import com.vellemex.voicemessagereco.ads.GoogleBannerAdLoader
import com.vellemex.voicemessagereco.ads.googleNativeAd.GoogleNativeAdLoader
import com.vellemex.voicemessagereco.ads.googleNativeAd.NativeApInstallAdCreator
import com.vellemex.voicemessagereco.ads.googleNativeAd.NativeContentAdCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * setup() takes the activity through create, start and resume; the theme and layout are
     * applied after that, on the already resumed activity.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get().apply {
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_voice_recognizer)
    }

    /**
     * Moves the main looper's clock forward by millis and runs the tasks that come due; idleFor(0)
     * runs only those already due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun outsideIsraelAFacebookAdFillsItsContainerAndCrossfadesTitleAndBody() {
        TestWorld.online("US")
        val ad = AdFactory().createAd(activity)
        assertTrue(ad is FacebookNativeAd)
        ad.showAd()
        idleFor(0)
        assertTrue(ad.isAdLoaded())
        val container = activity.findViewById<ViewGroup>(R.id.native_ad_container)
        assertEquals("Ad", container.findViewById<TextView>(R.id.native_ad_title).text)
        val title = container.findViewById<View>(R.id.ad_title_container)
        val body = container.findViewById<View>(R.id.native_ad_body)
        // The checks trace one crossfade cycle: the body is visible at 3000 ms, the title is gone
        // by 4000 ms, and the title is visible again at 7000 ms, so the test depends on those
        // timings.
        idleFor(3000)
        assertEquals(View.VISIBLE, body.visibility)
        idleFor(1000)
        assertEquals(View.GONE, title.visibility)
        idleFor(3000)
        assertEquals(View.VISIBLE, title.visibility)

        // A reload's views crossfade in place of the old ones, which stop, as the new ones do once the activity is gone.
        ad.showAd()
        // Lets the reload's views be placed, so the lookup below finds the new title container
        // rather than the old one.
        idleFor(0)
        val newTitle = container.findViewById<View>(R.id.ad_title_container)
        idleFor(4000)
        assertEquals(View.GONE, body.visibility)
        assertEquals(View.GONE, newTitle.visibility)
        // The check made 3000 ms after destroy would see the new title visible again if its cycle
        // kept running.
        controller.pause().stop().destroy()
        idleFor(3000)
        assertEquals(View.GONE, newTitle.visibility)
    }

    @Test
    fun inIsraelTheSekindoPageIsTheAd() {
        // No idling is needed on this path: the web view is visible, shows the page from the app's
        // raw resources, and reports loaded right after showAd.
        TestWorld.online("IL")
        val ad = AdFactory().createAd(activity)
        ad.showAd()
        val webView = activity.findViewById<WebView>(R.id.sekindoAdWebView)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("file:///android_res/raw/sekindo_ad.html", webView.url)
        assertTrue(ad.isAdLoaded())
    }

    @Test
    fun bannersAndTheGoogleNativeLoaderShowTheirPlaces() {
        val container = FrameLayout(activity).apply { visibility = View.GONE }
        // showAd is called twice, yet the container ends with one child, so a second call must not
        // add another view.
        FacebookBannerAd(container).apply { showAd(); showAd() }
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)
        val adView = AdView(activity).apply {
            visibility = View.GONE
            adSize = AdSize.BANNER
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
        }
        // Both loaders are checked straight away, with no idling of the looper, so each must make
        // its view visible in the call itself.
        GoogleBannerAdLoader(adView).loadAd()
        assertEquals(View.VISIBLE, adView.visibility)
        val frame = FrameLayout(activity).apply { visibility = View.GONE }
        GoogleNativeAdLoader(frame).loadNativeAd()
        assertEquals(View.VISIBLE, frame.visibility)
    }

    /** A loaded ad as the ads SDK hands it on; the SDK's own handle of it wraps a plain object. */
    private fun <T> ad(type: Class<T>): T = mock(type) {
        // Any other call gets Mockito's defaults, so getters that are not stubbed return null,
        // zero, false or an empty collection.
        if (it.method.name == "zzjo") ObjectWrapper.wrap(Any()) else RETURNS_DEFAULTS.answer(it)
    }

    private fun image(): NativeAd.Image = mock(NativeAd.Image::class.java).also {
        `when`(it.uri).thenReturn(Uri.parse("https://ads.example/image.png"))
    }

    @Test
    fun googleNativeAdViewsShowTheAdAndHideMissingParts() {
        val image = image()
        val content = ad(NativeContentAd::class.java)
        `when`(content.headline).thenReturn("Headline")
        `when`(content.images).thenReturn(listOf(image))
        `when`(content.advertiser).thenReturn("Advertiser")
        // The logo is not stubbed, so it returns null, and the creator must hide its view as GONE.
        val contentView = NativeContentAdCreator(activity, content).create()
        assertEquals("Headline", (contentView.headlineView as TextView).text)
        assertEquals("Advertiser", (contentView.advertiserView as TextView).text)
        assertEquals(View.GONE, contentView.logoView.visibility)

        val install = ad(NativeAppInstallAd::class.java)
        `when`(install.callToAction).thenReturn("Install")
        `when`(install.icon).thenReturn(image)
        `when`(install.starRating).thenReturn(4.5)
        `when`(install.store).thenReturn("Store")
        // The store is stubbed and the price is not: the store view shows, while the price view
        // becomes INVISIBLE rather than GONE.
        val installView = NativeApInstallAdCreator(activity, install).create()
        assertEquals("Install", (installView.callToActionView as Button).text)
        assertEquals(4.5f, (installView.starRatingView as android.widget.RatingBar).rating)
        assertEquals(View.VISIBLE, installView.storeView.visibility)
        assertEquals(View.INVISIBLE, installView.priceView.visibility)
    }
}

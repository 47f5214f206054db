/*
 * Builds a view for a native app-install ad. It inflates the ad_app_install layout, registers each
 * child view as the matching asset view, and fills those views from the ad's headline, body,
 * call-to-action, icon, price, store and rating. The three optional assets are hidden when null.
 * setNativeAd is called last, once the content is in place.
 */
package com.vellemex.voicemessagereco.ads.googleNativeAd

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.vellemex.voicemessagereco.R
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.squareup.picasso.Picasso

class NativeApInstallAdCreator(private val activity: Activity, private val appInstallAd: NativeAppInstallAd) {

    /**
     * Inflation has to come first, because populateAppInstallAdView casts the asset views that
     * createAppInstallView registers. A null view would make those casts throw.
     */
    fun create(): NativeAppInstallAdView {

        val adView = createAppInstallView()

        populateAppInstallAdView(appInstallAd, adView)

        return adView
    }

    private fun createAppInstallView(): NativeAppInstallAdView {

        // The layout is inflated with no parent, so the caller must add the returned view to a
        // container itself.
        val adView = activity.layoutInflater
                .inflate(R.layout.ad_app_install, null) as NativeAppInstallAdView

        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.bodyView = adView.findViewById(R.id.appinstall_body)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)
        adView.priceView = adView.findViewById(R.id.appinstall_price)
        adView.starRatingView = adView.findViewById(R.id.appinstall_stars)
        adView.storeView = adView.findViewById(R.id.appinstall_store)
        adView.mediaView = adView.findViewById<MediaView>(R.id.appinstall_media)
        return adView
    }

    private fun populateAppInstallAdView( nativeAppInstallAd : NativeAppInstallAd,
                                          adView : NativeAppInstallAdView) {

        // This method sets the text, images and other content on the NativeAppInstallAdView
        // object for each asset in the app install ad.
        (adView.headlineView as TextView).text = nativeAppInstallAd.headline
        (adView.bodyView as TextView).text = nativeAppInstallAd.body
        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction

        // Picasso loads the icon asynchronously, so the image may appear only after create has
        // already returned the view.
        Picasso.with(activity)
                .load(nativeAppInstallAd.icon.uri)
                .into(adView.iconView as ImageView)

        // Price, store and rating may be null in an ad, so each gets its own visibility handling
        // instead of a plain text assignment.
        setPrice(nativeAppInstallAd, adView)
        setStore(nativeAppInstallAd, adView)
        setRating(nativeAppInstallAd, adView)

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAppInstallAd)
    }

    private fun setRating(nativeAppInstallAd: NativeAppInstallAd, adView: NativeAppInstallAdView) {

        // INVISIBLE keeps the bar's space in the layout, so nearby views don't move when there is
        // no rating. A rating of 4.5 comes through as the float 4.5f.
        if (nativeAppInstallAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAppInstallAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
    }

    private fun setStore(nativeAppInstallAd: NativeAppInstallAd, adView: NativeAppInstallAdView) {

        // A null store hides the view but keeps its space. Otherwise the view is shown and its
        // text set to the store name.
        if (nativeAppInstallAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAppInstallAd.store
        }
    }

    private fun setPrice(nativeAppInstallAd: NativeAppInstallAd, adView: NativeAppInstallAdView) {

        // This follows the same rule as setStore: a null price hides the view without collapsing
        // its space.
        if (nativeAppInstallAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAppInstallAd.price
        }
    }

}

/*
 * Builds a view for a native content ad. create inflates the native_ad_content layout, registers
 * the headline, image, body, call-to-action, logo and advertiser views, fills them from the ad,
 * and then registers the ad with setNativeAd. GoogleNativeAdLoader uses it to produce the view it
 * places in its FrameLayout.
 */
package com.vellemex.voicemessagereco.ads.googleNativeAd

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vellemex.voicemessagereco.R
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import com.squareup.picasso.Picasso

class NativeContentAdCreator(private val activity: Activity,private val contentAd: NativeContentAd) {

    /**
     * The view has to be created before it is populated, because every populate step casts views
     * that createAdView registered.
     */
    fun create(): NativeContentAdView {

        val adView = createAdView()

        populateAdContent(adView, contentAd)

        return adView
    }

    private fun populateAdContent(adView : NativeContentAdView, contentAd: NativeContentAd) {

        populateTextViews(adView, contentAd)

        // The ad can carry several images, but only the first one is shown.
        val images = contentAd.images
        populateImage(adView, images)
        populateLogoImage(adView, contentAd.logo)

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(contentAd)
    }

    private fun populateTextViews(adView: NativeContentAdView, contentAd: NativeContentAd) {

        (adView.headlineView as TextView).text = contentAd.headline
        (adView.bodyView as TextView).text = contentAd.body
        (adView.callToActionView as TextView).text = contentAd.callToAction
        (adView.advertiserView as TextView).text = contentAd.advertiser
    }

    private fun populateImage(adView: NativeContentAdView, images: List<NativeAd.Image>) {

        // If the list is empty, the image view keeps whatever the layout defined, since nothing is
        // loaded into it.
        if (images.isNotEmpty()) {
            Picasso.with(activity)
                    .load(images[0].uri)
                    .into(adView.imageView as ImageView)
        }
    }

    private fun populateLogoImage(adView: NativeContentAdView, logoImage: NativeAd.Image?) {

        // Unlike the optional views in the app-install ad, a missing logo uses GONE, so the logo
        // gives up its space in the layout.
        if(logoImage == null){
            adView.logoView.visibility = View.GONE
        } else {
            Picasso.with(activity)
                    .load(logoImage.uri)
                    .into(adView.logoView as ImageView)
            // The view is made visible right away, while Picasso is still loading the image in the
            // background.
            adView.logoView.visibility = View.VISIBLE
        }
    }

    private fun createAdView(): NativeContentAdView {

        // The layout is inflated without a parent. The root has to be a NativeContentAdView, or
        // this cast throws.
        val adView = activity.layoutInflater.inflate(R.layout.native_ad_content, null) as NativeContentAdView
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.imageView = adView.findViewById(R.id.contentad_image)
        adView.bodyView = adView.findViewById(R.id.contentad_body)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        adView.logoView = adView.findViewById(R.id.contentad_logo)
        adView.advertiserView = adView.findViewById(R.id.contentad_advertiser)
        return adView
    }
}

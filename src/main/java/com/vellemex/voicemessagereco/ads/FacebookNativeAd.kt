/*
 * Loads a Facebook native ad into the given container and renders it through the
 * facebook_native_ad layout. showAd sets a listener and starts the load, and only onAdLoaded leads
 * to the NativeAd overload of populateAd, which inflates the layout, replaces the container's
 * children and gathers the views into a NativeAdHolder. The holder overload then fills the text,
 * icon, media and AdChoices, registers the views for clicks and starts a repeating crossfade
 * between the title container and the body. That crossfade runs on one Handler shared by the whole
 * instance, so each new population cancels the previous chain.
 */
package com.vellemex.voicemessagereco.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.vellemex.voicemessagereco.R
import com.facebook.ads.AdChoicesView
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics

class FacebookNativeAd(private val nativeAdContainer: ViewGroup) : Ad {

    /**
     * The cast throws if the container's context is not an Activity; the Activity supplies
     * layoutInflater and isDestroyed.
     */
    private val context = nativeAdContainer.context as Activity
    private val nativeAd by lazy { NativeAd(context, "YOUR_FACEBOOK_PLACEMENT_ID") }
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }
    /**
     * Handler() binds to the Looper of the thread that first reads this property, so the crossfade
     * callbacks run there.
     */
    private val animationTask by lazy { Handler() }

    /**
     * This stays false until the SDK reports a successful load.
     */
    override fun isAdLoaded(): Boolean = nativeAd.isAdLoaded

    override fun showAd() {
        // The listener is attached before loadAd, so the load's result reaches onAdLoaded.
        nativeAd.setAdListener(object : AdListener {
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {

            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {

                // Views are built only here, after the ad has content; until then the container
                // keeps whatever it held.
                populateAd(nativeAd)
                firebaseAnalytics.logEvent("FACEBOOK_AD_LOADED", Bundle.EMPTY)
            }

            override fun onAdClicked(ad: com.facebook.ads.Ad) {

            }

            override fun onError(ad: com.facebook.ads.Ad, error: AdError) {

            }

        })

        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL)
    }

    private fun populateAd(ad: NativeAd) {
        // The ad is unregistered before being registered again against freshly inflated views, so
        // a reload does not leave the old views bound.
        ad.unregisterView()
        // Passing false inflates with the container's layout params but leaves the view
        // unattached, so it is added only after the old children are removed.
        val adView = context.layoutInflater.inflate(R.layout.facebook_native_ad, nativeAdContainer, false) as LinearLayout

        nativeAdContainer.removeAllViews()
        nativeAdContainer.addView(adView)

        val nativeAdIcon = adView.findViewById(R.id.native_ad_icon) as ImageView
        val nativeAdTitle = adView.findViewById(R.id.native_ad_title) as TextView
        val nativeAdMedia = adView.findViewById(R.id.native_ad_media) as MediaView
        val nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context) as TextView
        val nativeAdBody = adView.findViewById(R.id.native_ad_body) as TextView
        val nativeAdTitleContainer = adView.findViewById(R.id.ad_title_container) as LinearLayout
        val nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action) as Button
        val adHolder = NativeAdHolder(
                nativeAdTitleContainer,
                nativeAdTitle,
                ad,
                nativeAdSocialContext,
                nativeAdBody,
                nativeAdCallToAction,
                nativeAdIcon,
                nativeAdMedia)
        populateAd(adHolder)
    }

    private fun populateAd(adHolder: NativeAdHolder) {
        populateTextViews(adHolder)
        NativeAd.downloadAndDisplayImage(nativeAd.adIcon, adHolder.nativeAdIcon)
        adHolder.nativeAdMedia.setNativeAd(nativeAd)
        // The AdChoices container is looked up in nativeAdContainer, so this step must follow the
        // addView of the inflated layout.
        populateAdChoiceContainer()
        // Views are registered only after their content is set.
        registerAllViewsForAction(adHolder)
        scheduleTitleAndBodyCrossfadeAnimation(adHolder)
    }

    private fun populateTextViews(adHolder: NativeAdHolder) {
        adHolder.nativeAdTitle.text = nativeAd.adTitle
        adHolder.nativeAdSocialContext.text = nativeAd.adSocialContext
        adHolder.nativeAdBody.text = nativeAd.adBody
        adHolder.nativeAdCallToAction.text = nativeAd.adCallToAction
    }

    private fun populateAdChoiceContainer() {
        val adChoicesContainer = nativeAdContainer.findViewById<LinearLayout>(R.id.ad_choices_container)
        adChoicesContainer.addView(AdChoicesView(context, nativeAd, true))
    }

    private fun registerAllViewsForAction(adHolder: NativeAdHolder) {
        nativeAd.registerViewForInteraction(nativeAdContainer,
                listOf(
                        adHolder.nativeAdTitle,
                        adHolder.nativeAdCallToAction,
                        adHolder.nativeAdIcon,
                        adHolder.nativeAdTitle,
                        adHolder.nativeAdMedia,
                        adHolder.nativeAdSocialContext,
                        adHolder.nativeAdBody,
                        adHolder.nativeAdCallToAction))
    }

    private fun scheduleTitleAndBodyCrossfadeAnimation(adHolder: NativeAdHolder) {
        // The platform's short animation time serves both the fade-in and the fade-out.
        val shortAnimationDuration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // The first swap happens 3000 ms after population; crossfadeViews then reschedules itself,
        // so title and body alternate every 3 s. A reload's chain replaces the earlier one.
        animationTask.removeCallbacksAndMessages(null)
        animationTask.postDelayed({
            crossfadeViews(adHolder.nativeAdTitleContainer, adHolder.nativeAdBody, shortAnimationDuration)
        }, 3000)
    }

    private fun crossfadeViews(view1: View, view2: View, shortAnimationDuration: Long) {
        // The chain ends with its activity, so it keeps neither the activity nor its views.
        if (context.isDestroyed) return
        val (hiding, showing) = decideWhichViewToShow(view1, view2)
        // The incoming view starts fully transparent so that it fades in from nothing rather than
        // popping up.
        showing.alpha = 0f
        showing.visibility = View.VISIBLE
        showing.animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null)
        hiding.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The outgoing view becomes GONE only when its fade ends, and the next
                        // pass's decideWhichViewToShow reads exactly that state.
                        hiding.visibility = View.GONE
                    }
                })
        // The next swap is scheduled 3000 ms after this one starts, whatever the animation length.
        animationTask.postDelayed({
            crossfadeViews(view1, view2, shortAnimationDuration)
        }, 3000)
    }

    private fun decideWhichViewToShow(view1: View, view2: View): Pair<View, View> {
        // If view1 is VISIBLE and view2 GONE, the result is (view1, view2); next time view1 is
        // GONE, giving (view2, view1). If both are VISIBLE, view1 hides.
        val hiding = if (view1.visibility == View.VISIBLE) view1 else view2
        val showing = if (view1.visibility == View.GONE) view1 else view2
        return Pair(hiding, showing)
    }

    /**
     * The holder groups the looked-up views so that one value carries them through the population
     * steps.
     */
    private data class NativeAdHolder(
            val nativeAdTitleContainer: View,
            val nativeAdTitle: TextView,
            val nativeAd: NativeAd,
            val nativeAdSocialContext: TextView,
            val nativeAdBody: TextView,
            val nativeAdCallToAction: Button,
            val nativeAdIcon: ImageView,
            val nativeAdMedia: MediaView
    )
}

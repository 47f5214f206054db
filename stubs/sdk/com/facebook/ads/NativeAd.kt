/*
 * Stand-in for Facebook Audience Network's native ad (see Ad.kt): loadAd reports a plain
 * placeholder ad as loaded on the main thread, as the real service reports its ads.
 */
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView

class NativeAd(context: Context, placementId: String) : Ad {
    enum class MediaCacheFlag { ALL }

    class Image(val color: Int)

    private var adListener: AdListener? = null
    private var registeredViews: List<View> = emptyList()

    var isAdLoaded = false
        private set
    val adIcon = Image(Color.LTGRAY)
    val adTitle = "Ad"
    val adSocialContext = "Sponsored"
    val adBody = "A placeholder for an ad"
    val adCallToAction = "Learn more"

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    /**
     * Unlike Audience Network, which fetches an ad and may report onError, this stub ignores the
     * flag and always reports its placeholder as loaded.
     */
    fun loadAd(flag: MediaCacheFlag) {
        Handler(Looper.getMainLooper()).post {
            isAdLoaded = true
            adListener?.onAdLoaded(this)
        }
    }

    fun registerViewForInteraction(container: View, views: List<View>) {
        registeredViews = views
        views.forEach { view -> view.setOnClickListener { adListener?.onAdClicked(this) } }
    }

    fun unregisterView() {
        registeredViews.forEach { it.setOnClickListener(null) }
        registeredViews = emptyList()
    }

    companion object {
        @JvmStatic
        fun downloadAndDisplayImage(image: Image, imageView: ImageView) {
            imageView.setImageDrawable(ColorDrawable(image.color))
        }
    }
}

/*
 * Stand-in for Facebook Audience Network's views (see Ad.kt): the ad's media and its AdChoices mark,
 * each a plain placeholder.
 */
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

class MediaView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun setNativeAd(nativeAd: NativeAd) {
        setBackgroundColor(Color.LTGRAY)
        text = nativeAd.adTitle
    }
}

class AdChoicesView(context: Context, nativeAd: NativeAd, expandable: Boolean) : TextView(context) {
    init {
        text = "AdChoices"
    }
}

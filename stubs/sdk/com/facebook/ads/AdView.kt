/*
 * Stand-in for Facebook Audience Network's banner (see Ad.kt): loadAd shows a plain placeholder.
 */
package com.facebook.ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context, placementId: String, private val adSize: AdSize) : FrameLayout(context), Ad {
    fun loadAd() {
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            minHeight = (adSize.height * resources.displayMetrics.density).toInt()
        })
    }

    fun destroy() {
        removeAllViews()
    }
}

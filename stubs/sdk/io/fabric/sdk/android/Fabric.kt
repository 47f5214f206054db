/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() starts each kit
 * handed to it, and nothing is sent anywhere.
 */
package io.fabric.sdk.android

import android.content.Context

abstract class Kit {
    internal abstract fun start(context: Context)
}

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit) {
        kits.forEach { it.start(context.applicationContext) }
    }
}

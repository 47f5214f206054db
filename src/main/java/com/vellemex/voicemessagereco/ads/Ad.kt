/*
 * Common contract for ads: report whether loaded, then display one.
 */
package com.vellemex.voicemessagereco.ads

interface Ad {
    fun isAdLoaded(): Boolean
    fun showAd()
}

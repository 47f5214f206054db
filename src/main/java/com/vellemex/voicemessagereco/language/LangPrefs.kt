/*
 * Resolves and stores the app's locale. preferredLocale first tries a locale saved in shared
 * preferences, then an IP-based guess, then the device default, and falls back to the first of
 * AVAILABLE_LOCALES when the result is unsupported. A supported IP guess is saved through
 * chooseLocale, so later reads use the stored value and skip the lookup. Analytics events record
 * whether the automatic choice succeeded.
 */
package com.vellemex.voicemessagereco.language

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

class LangPrefs(private val context: Context) {

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }

    companion object {
        private const val LANG_KEY = "LANG_KEY"
        private const val COUNTRY_KEY = "COUNTRY_KEY"
        /**
         * The app will response in these locales
         */
        val AVAILABLE_LOCALES = listOf(
                Locale("iw", "IL"),
                Locale("en", "US"),
                Locale("es", "MX")
        )
    }

    /**
     * Try and get the user's preferred locale.
     * The result is always one of AVAILABLE_LOCALES
     * (the first one if no supported locale was found)
     */
    val preferredLocale: Locale
        get() {
            var locale = getChosenLocale()
            if (locale == null)
                // With nothing stored, the IP lookup runs synchronously on the calling thread.
                locale = tryDetectingLocaleWithIp()
            if (locale == null)
                locale = Locale.getDefault()
            // Example: with nothing stored, no match from the IP lookup and a device default of
            // Locale("fr", "FR"), that locale is not in the list, so the getter returns iw_IL.
            if(!AVAILABLE_LOCALES.contains(locale))
                locale = null
            return locale ?: AVAILABLE_LOCALES.first()
        }

    private fun tryDetectingLocaleWithIp(): Locale? {
        return try {
            val detectedLocales = IpLocaleDetector().detect()
            // detect() returns every locale of the detected country, or just the device default
            // when its lookup fails. A supported default such as en_US is therefore saved here
            // too.
            val match = detectedLocales.firstOrNull { AVAILABLE_LOCALES.contains(it) }
            if (match != null) {
                val bundle = Bundle()
                bundle.putString("locale", match.toString())
                firebaseAnalytics.logEvent("AUTO_LOCALE_CHOOSE", bundle)
                chooseLocale(match)
            }
            match
        }catch (e: Exception) {
            firebaseAnalytics.logEvent("AUTO_LOCALE_CHOOSE_FAILED", Bundle())
            null
        }
    }

    /**
     * Set the preferred locale to use
     */
    fun chooseLocale(locale: Locale) {
        // Values written to preferences through this path are always supported locales.
        if (!AVAILABLE_LOCALES.contains(locale))
            throw IllegalArgumentException("This lang is not supported")
        setChosenLocale(locale)
    }

    private fun getChosenLocale(): Locale? {
        val langString = sharedPreferences.getString(LANG_KEY, null)
        if(langString != null) {
            val countryString = sharedPreferences.getString(COUNTRY_KEY, null)
            // Both language and country must be stored; if either is missing, nothing counts as
            // chosen.
            if(countryString != null)
                return Locale(langString, countryString)
        }
        return null
    }

    private fun setChosenLocale(locale: Locale) {
        sharedPreferences.edit()
                .putString(LANG_KEY, locale.language)
                .putString(COUNTRY_KEY, locale.country)
                .apply()
    }

    private val sharedPreferences: SharedPreferences
        get() {
            val appContext = context.applicationContext
            return context.getSharedPreferences(appContext.packageName, Context.MODE_PRIVATE)
        }
}

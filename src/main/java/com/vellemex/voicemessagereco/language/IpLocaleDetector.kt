package com.vellemex.voicemessagereco.language

import android.annotation.SuppressLint
import com.vellemex.voicemessagereco.OkHttpClientWrapper
import org.json.JSONObject
import java.util.Locale

/**
 * A guess for an initial locale,
 * using the IP address of the user.
 * Falls back to the default locale
 * if the lookup fails.
 */
class IpLocaleDetector {

    @SuppressLint("DefaultLocale")
    fun detect(): List<Locale> {
        return try {
            val ipApiResponse = OkHttpClientWrapper().get("http://ip-api.com/json")
            val countryCode = JSONObject(ipApiResponse).getString("countryCode")
            val locales = Locale.getAvailableLocales()
            val result = mutableListOf<Locale>()
            for (locale in locales) {
                // Collects every available locale of the IP's country, e.g. "IL" gives iw_IL and
                // any other language for IL. The list may be empty.
                if (locale.country.toLowerCase() == countryCode.toLowerCase())
                    result.add(locale)
            }
            return result
        } catch (e: Exception) {
            // Any failure, network or JSON, falls back to the device default.
            listOf(Locale.getDefault())
        }
    }
}

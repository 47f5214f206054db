package com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Locale

/**
 * Results kept in the app's preferences, so a new cache finds what an earlier one stored. Keyed by
 * a hash of the voice and the locale.
 */
class RecognitionCache(context: Context) {

    private val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(base64Voice: String, locale: Locale): VoiceRecognitionResult? =
            sharedPreferences.getString(key(base64Voice, locale), null)
                    ?.let { gson.fromJson(it, VoiceRecognitionResult::class.java) }

    fun addAndReturn(base64Voice: String, locale: Locale, result: VoiceRecognitionResult): VoiceRecognitionResult {
        sharedPreferences.edit().putString(key(base64Voice, locale), gson.toJson(result)).apply()
        return result
    }

    private fun key(base64Voice: String, locale: Locale): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(base64Voice.toByteArray())
        return digest.joinToString("") { "%02x".format(it) } + "_" + locale
    }

    companion object {
        private const val PREFS_NAME = "RECOGNITION_CACHE"
        private val gson = Gson()
    }
}

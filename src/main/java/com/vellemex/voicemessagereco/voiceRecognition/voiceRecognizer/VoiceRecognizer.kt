/*
 * Turns a base64 Opus voice message into a recognition result for the user's preferred locale.
 * recognize checks the optional cache first, keyed by the base64 text and the locale. Only on a
 * miss does it decode the clip, reject it if too long, and query the remote recognizers, then
 * store what they return.
 */
package com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer

import android.content.Context
import com.vellemex.voicemessagereco.OkHttpClientWrapper
import com.vellemex.voicemessagereco.language.LangPrefs
import com.vellemex.voicemessagereco.voiceRecognition.OpusFile
import java.util.Locale

class VoiceRecognizer(
    private val context: Context,
    private val httpClient: OkHttpClientWrapper = OkHttpClientWrapper(),
    private val recognitionCache: RecognitionCache? = null
) {

    class VoiceTooLongException : RuntimeException()

    class ConnectionProblemException : RuntimeException()

    /**
     * Lazy, so the preference is read once on first use; later preference changes do not reach
     * this instance.
     */
    private val locale: Locale by lazy { LangPrefs(context).preferredLocale }

    fun recognize(base64Voice: String): VoiceRecognitionResult {
        return if (recognitionCache != null) {
            // If recognition throws, addAndReturn is never reached, so failures are not cached.
            recognitionCache.get(base64Voice, locale)
                ?: recognitionCache.addAndReturn(
                    base64Voice,
                    locale,
                    recognizeWithoutCache(base64Voice)
                )
        } else {
            recognizeWithoutCache(base64Voice)
        }
    }

    private fun recognizeWithoutCache(base64Voice: String): VoiceRecognitionResult {
        val opusFile = OpusFile.fromBase64(context, base64Voice)
        // The comparison is strict, so a clip of exactly 120000 ms is still accepted.
        if (opusFile.getDurationInMillis() > MAX_VOICE_LENGTH_MILLIS) {
            throw VoiceTooLongException()
        }

        return recognizeWithApis(base64Voice)
    }

    // Falls back to Google recognition when the Scriby backend fails
    private fun recognizeWithApis(base64Voice: String): VoiceRecognitionResult = try {
        ScribyBackend(httpClient, context).recognize(base64Voice, locale)
    } catch (e: Exception) {
        // If this second attempt also throws, its exception reaches the caller uncaught.
        GoogleVoiceRecognizer(httpClient, context).recognize(base64Voice, locale)
    }

    companion object {
        /**
         * 120 seconds in milliseconds.
         */
        private const val MAX_VOICE_LENGTH_MILLIS = 120 * 1000
    }
}

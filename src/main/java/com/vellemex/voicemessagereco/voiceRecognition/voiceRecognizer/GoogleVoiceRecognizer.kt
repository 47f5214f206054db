/*
 * Sends a Base64 Ogg Opus voice message to Speech-to-Text in one blocking POST and turns the JSON
 * reply into a VoiceRecognitionResult. The request body is built first, the API key from resources
 * is appended to the URL, and a failure to reach the server becomes
 * VoiceRecognizer.ConnectionProblemException before the reply is read.
 */
package com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vellemex.voicemessagereco.OkHttpClientWrapper
import com.vellemex.voicemessagereco.R
import java.io.IOException
import java.util.Locale

/**
 * Google Cloud Speech-to-Text (v1 speech:recognize). Long audio comes back as consecutive results:
 * their best alternatives are joined, and their confidences averaged. It offers no reply
 * suggestions.
 */
class GoogleVoiceRecognizer(private val httpClient: OkHttpClientWrapper, private val context: Context) {

    fun recognize(base64Voice: String, locale: Locale): VoiceRecognitionResult {
        val request = JsonObject().apply {
            add("config", JsonObject().apply {
                addProperty("encoding", "OGG_OPUS")
                addProperty("sampleRateHertz", SAMPLE_RATE_HERTZ)
                addProperty("languageCode", locale.toLanguageTag())
            })
            add("audio", JsonObject().apply { addProperty("content", base64Voice) })
        }
        val url = RECOGNIZE_URL + context.getString(R.string.google_speech_api_key)
        val response = try {
            httpClient.post(url, request.toString())
        } catch (e: IOException) {
            // Only IOException is mapped here; an error status makes the wrapper throw
            // IllegalStateException, which passes through unchanged.
            throw VoiceRecognizer.ConnectionProblemException()
        }
        // Takes the first alternative of each result. An empty results array gives empty text and
        // a NaN confidence, because average() of an empty list is NaN.
        val bestAlternatives = JsonParser.parseString(response).asJsonObject
                .getAsJsonArray("results")
                .map { (it.asJsonObject["alternatives"] as JsonArray)[0].asJsonObject }
        // Example: results with transcripts " hello" and "world " and confidences 0.9 and 0.7 give
        // "hello world" and 0.8.
        return VoiceRecognitionResult(
                bestAlternatives.joinToString(" ") { it["transcript"].asString.trim() },
                bestAlternatives.map { it["confidence"].asDouble }.average(),
                emptyList())
    }

    companion object {
        private const val RECOGNIZE_URL = "https://speech.googleapis.com/v1/speech:recognize?key="
        // WhatsApp records its voice notes at 16 kHz.
        private const val SAMPLE_RATE_HERTZ = 16000
    }
}

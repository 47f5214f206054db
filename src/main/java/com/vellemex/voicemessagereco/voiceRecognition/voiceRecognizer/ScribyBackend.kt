package com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vellemex.voicemessagereco.OkHttpClientWrapper
import java.util.Locale

/**
 * The app's own recognition backend: the text, a confidence and quick answers to the message.
 * Any failure throws, so the caller can fall back to another recognizer.
 */
class ScribyBackend(private val httpClient: OkHttpClientWrapper, private val context: Context) {

    fun recognize(base64Voice: String, locale: Locale): VoiceRecognitionResult {
        val request = JsonObject().apply {
            addProperty("client", context.packageName)
            addProperty("encoding", "OGG_OPUS")
            addProperty("language", locale.toLanguageTag())
            addProperty("audio", base64Voice)
        }
        val response = JsonParser.parseString(httpClient.post(RECOGNIZE_URL, request.toString())).asJsonObject
        return VoiceRecognitionResult(
                response["text"].asString,
                response["confidence"].asDouble,
                response.getAsJsonArray("reply_suggestions").map { it.asString })
    }

    companion object {
        private const val RECOGNIZE_URL = "https://api.scriby.example/v1/recognize"
    }
}

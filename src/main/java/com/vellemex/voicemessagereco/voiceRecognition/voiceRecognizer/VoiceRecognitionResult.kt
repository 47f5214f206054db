package com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer

/**
 * replySuggestions are quick answers to the message; empty when the recognizer offers none.
 */
data class VoiceRecognitionResult(
        val text: String,
        val confidence: Double,
        val replySuggestions: List<String>
)

/*
 * Grades a transcribed message as HIGH or MEDIUM accuracy by its count of space-separated pieces.
 */
package com.vellemex.voicemessagereco.voiceRecognition

enum class RecognitionAccuracy {

    HIGH,
    MEDIUM;

    companion object {

        fun calcAccuracy(message: String): RecognitionAccuracy {
            // split always returns at least one piece, so an empty message counts as one word and
            // lands in HIGH; six or more pieces give MEDIUM.
            val wordsCount = message.split(" ").size
            return if (wordsCount in 0..5) RecognitionAccuracy.HIGH else RecognitionAccuracy.MEDIUM
        }
    }

}

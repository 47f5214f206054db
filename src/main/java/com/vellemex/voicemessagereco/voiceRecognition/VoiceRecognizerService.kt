/*
 * Transcribes a Base64 voice message on the IntentService worker thread and reports to the
 * caller's ResultReceiver. startService writes the message to a uniquely named file and puts only
 * that name and the receiver in the intent. onHandleIntent reads and deletes the file, then runs
 * VoiceRecognizer with a RecognitionCache. It sends either a bundle with text, confidence and
 * reply suggestions or one holding only ERROR_KEY with a localized message. On success,
 * recognition time in whole seconds goes to Firebase Analytics.
 */
package com.vellemex.voicemessagereco.voiceRecognition

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver

import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer.RecognitionCache
import com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer.VoiceRecognitionResult
import com.vellemex.voicemessagereco.voiceRecognition.voiceRecognizer.VoiceRecognizer
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.UUID

class VoiceRecognizerService : IntentService("VoiceRecognizerService") {

    companion object {

        private val EXTRA_RESULT_RECEIVER = "${VoiceRecognizerService::class.java.simpleName}.extra.RESULT_RECEIVER"
        private val EXTRA_FILE_NAME = "${VoiceRecognizerService::class.java.simpleName}.extra.FILE_NAME"

        val KEY_RESULT_TEXT = "${VoiceRecognizerService::class.java.simpleName}.key.RESULT_TEXT"
        val KEY_RESULT_CONFIDENCE = "${VoiceRecognizerService::class.java.simpleName}.key.RESULT_CONFIDENCE"
        val KEY_RESULT_REPLY_SUGGESTIONS = "${VoiceRecognizerService::class.java.simpleName}.key.RESULT_REPLY_SUGGESTIONS"
        /**
         * Set only in error bundles, so a receiver can test for this key to tell failure from
         * success.
         */
        val ERROR_KEY = "${VoiceRecognizerService::class.java.simpleName}.key.RESULT_ERROR_1"

        private const val VOICE_MESSAGE_FILE_NAME = "VOICE_MESSAGE_STORE_FILE_NAME"

        class CouldNotSaveVoiceMessage : RuntimeException()

        fun startService(context: Context, voiceMessage: String, resultReceiver: ResultReceiver) {
            val intent = Intent(context, VoiceRecognizerService::class.java)
            intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            /**
             * Passing the message through a file keeps a possibly large Base64 payload out of the
             * intent's extras.
             */
            val fileName = VOICE_MESSAGE_FILE_NAME + UUID.randomUUID()
            intent.putExtra(EXTRA_FILE_NAME, fileName)
            /**
             * The file is written before the service starts so it exists when the intent is
             * handled; if writing fails, the exception reaches the caller and the service is never
             * started.
             */
            trySaveVoiceMessageToFile(context, voiceMessage, fileName)
            context.startService(intent)
        }

        private fun trySaveVoiceMessageToFile(context: Context, voiceMessage: String, fileName: String) {
            try {
                // Each call has a file of its own, so a second call made before the service reads
                // the file leaves the earlier message in place.
                File(context.filesDir, fileName).writeText(voiceMessage)
            } catch (e: Exception) {
                throw CouldNotSaveVoiceMessage()
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // The non-null assertion holds for intents built by startService, which always set the
            // file name.
            val resultBundle = tryGettingResultBundle(intent.getStringExtra(EXTRA_FILE_NAME)!!)
            sendResult(intent, resultBundle)
        }
    }

    /**
     * The two recognizer exceptions are caught before the general one, so only other failures are
     * sent to Crashlytics.
     */
    private fun tryGettingResultBundle(fileName: String): Bundle = try {
        val voiceMessage = readVoiceMessageFromFile(fileName)
        getResultBundle(voiceMessage)
    } catch (voicetooLong: VoiceRecognizer.VoiceTooLongException) {
        createErrorBundle(ERROR_KEY, getString(R.string.too_long_message))
    } catch (connectionProblem: VoiceRecognizer.ConnectionProblemException) {
        createErrorBundle(ERROR_KEY, getString(R.string.internet_connection_problem))
    } catch (otherException: Exception) {
        Crashlytics.logException(otherException)
        createErrorBundle(ERROR_KEY, getString(R.string.could_not_trascribe_message))
    }

    private fun readVoiceMessageFromFile(fileName: String): String {
        val file = tryGettingFile(fileName)
        // The file is deleted only after a successful read; if readText throws, it stays on disk.
        return file.readText().also { file.delete() }
    }

    private fun tryGettingFile(fileName: String): File {
        // Six attempts inside the loop plus the final one below make seven, with no pause between
        // them; the last call lets FileNotFoundException escape, which tryGettingResultBundle
        // reports as a generic transcription error.
        for (i in 0..5) {
            try {
                return openFile(fileName)
            } catch (fnfException: FileNotFoundException) {
            }
        }
        return openFile(fileName)
    }

    /**
     * Creating a File never checks the disk, so the existence test is what turns a missing file
     * into FileNotFoundException.
     */
    private fun openFile(fileName: String) = File(filesDir, fileName).also { if (!it.exists()) throw FileNotFoundException(it.path) }

    private fun getResultBundle(base64Voice: String): Bundle {
        val timeStart = System.currentTimeMillis()
        val voiceRecognizer = VoiceRecognizer(this, recognitionCache = RecognitionCache(this))
        val voiceRecognizeResult = voiceRecognizer.recognize(base64Voice)
        val bundle = createBundleFromRecognitionResult(voiceRecognizeResult)
        // Reached only when recognition succeeds; any exception skips the timing event.
        logTranslationTime(timeStart, System.currentTimeMillis())
        return bundle
    }

    private fun logTranslationTime(timeStart: Long, timeEnd: Long) {
        // Integer division truncates, so 2999 ms is logged as 2.
        val totalTranslationTimeBundle = createTranslationTimeBundle((timeEnd - timeStart) / 1000)
        FirebaseAnalytics.getInstance(this@VoiceRecognizerService)
                .logEvent("TRANSLATION_TIME", totalTranslationTimeBundle)
    }

    private fun createErrorBundle(errorKey: String, errorDescription: String): Bundle {
        return Bundle().also { it.putString(errorKey, errorDescription) }
    }

    /**
     * The result code is 0 for both success and error, so the bundle contents are the only signal.
     */
    private fun sendResult(intent: Intent, resultBundle: Bundle) {
        (intent.getParcelableExtra(EXTRA_RESULT_RECEIVER) as ResultReceiver).send(0, resultBundle)
    }

    private fun createBundleFromRecognitionResult(recognitionResult: VoiceRecognitionResult): Bundle {
        return Bundle().also {
            it.putString(KEY_RESULT_TEXT, recognitionResult.text)
            it.putDouble(KEY_RESULT_CONFIDENCE, recognitionResult.confidence)
            // The suggestions are copied into an ArrayList because putStringArrayList accepts only
            // that type.
            it.putStringArrayList(KEY_RESULT_REPLY_SUGGESTIONS,
                                  ArrayList(recognitionResult.replySuggestions))
        }
    }

    private fun createTranslationTimeBundle(translationTime: Long) = Bundle().also {
        it.putLong("TRANSLATION_TIME", translationTime)
    }
}

/*
 * Shows a floating window that takes a voice message, either from a file path extra or from a
 * shared content stream. It reads the message bytes, Base64-encodes them and hands them to
 * VoiceRecognizerService together with a VoiceResultReceiver. A progress view stays up until the
 * receiver calls onRecognitionResult, which builds the language spinner and then shows either an
 * error or the transcript with an accuracy label and reply chips. Copy, share-free close, back,
 * outside touches and chip clicks all go through closeActivity, which may show a rate-us dialog
 * instead of finishing. Each success is recorded with UsageLogger, and those records decide when
 * the rate-us dialog appears.
 */
package com.vellemex.voicemessagereco.voiceRecognition

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatSpinner
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ArrowKeyMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.RateUsDialog
import com.vellemex.voicemessagereco.ads.AdFactory
import com.vellemex.voicemessagereco.funFacts.FunFactsView
import com.vellemex.voicemessagereco.language.LangPrefs
import com.vellemex.voicemessagereco.language.LocaleAdapterItem
import com.vellemex.voicemessagereco.mainScreen.TermsOfUseDialog
import com.vellemex.voicemessagereco.voiceMessageNotification.TranscribeNotifierToggler
import com.vellemex.voicemessagereco.voiceRecognition.RecognitionAccuracy.HIGH
import com.vellemex.voicemessagereco.voiceRecognition.RecognitionAccuracy.MEDIUM
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerService.Companion.ERROR_KEY
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerService.Companion.KEY_RESULT_REPLY_SUGGESTIONS
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerService.Companion.KEY_RESULT_TEXT
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

import java.io.File
import java.util.Calendar

import org.apache.commons.io.IOUtils

class VoiceRecognizerActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of an intent extra holding a file path string. Its presence makes getVoiceBytes read
         * that file instead of EXTRA_STREAM, selects the analytics source event, and makes a chip
         * click also open another app.
         */
        const val FILE_PATH_EXTRA_KEY = "FILE_PATH_EXTRA_KEY"
    }

    /**
     * Lazy, so getInstance first runs on use, after the Activity is attached; some methods call
     * getInstance directly instead.
     */
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViews()
        TermsOfUseDialog(this).show()
        Fabric.with(this, Crashlytics())
        // Runs after setViews because recognizeVoice looks up progressBar and other views that
        // exist only once the content view is set.
        recognizeVoice()
    }

    private fun setViews() {
        setContentView(R.layout.activity_voice_recognizer)
        initWindow()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        updateTranscribeNotificationCheckBox()
    }

    /**
     * When auto transcription is already enabled the checkbox is hidden; otherwise it is forced
     * unchecked. Running this from onResume reflects changes made while the activity was in the
     * background.
     */
    private fun updateTranscribeNotificationCheckBox() {
        if (TranscribeNotifierToggler(this).isEnabled) {
            findViewById<AppCompatCheckBox>(R.id.transcribeNotificationCheckBox).visibility = View.GONE
        } else {
            findViewById<AppCompatCheckBox>(R.id.transcribeNotificationCheckBox).isChecked = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked, and requestCode is not, so any request whose
        // first permission is granted enables the notifier.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FirebaseAnalytics.getInstance(this).logEvent("STORAGE_PERMISSION_GRANTED", Bundle())
            TranscribeNotifierToggler(this).enable(this)
        }
    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it.
     * FLAG_WATCH_OUTSIDE_TOUCH makes those touches arrive in onTouchEvent as ACTION_OUTSIDE, which
     * closes the window.
     */
    private fun initWindow() {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setFlags(FLAG_NOT_TOUCH_MODAL, FLAG_NOT_TOUCH_MODAL)
        window.setFlags(FLAG_WATCH_OUTSIDE_TOUCH, FLAG_WATCH_OUTSIDE_TOUCH)
    }

    private fun initViews() {
        // The ad is created off the main thread, and showAd is posted back with runOnUiThread
        // because views may only be touched on the UI thread.
        Thread {
            val ad = AdFactory().createAd(this)

            runOnUiThread {
                ad.showAd()
            }
        }.start()
        // Lets the transcript be navigated with a cursor and selected, without being editable.
        findViewById<TextView>(R.id.transcribeTextView).movementMethod = ArrowKeyMovementMethod()
        findViewById<View>(R.id.copy_view).setOnClickListener { onCopyClicked() }
        findViewById<View>(R.id.share_view).setOnClickListener { onShareClicked() }
        findViewById<View>(R.id.close_view).setOnClickListener { onCloseClicked() }
        // The listener ignores the new checked state, so any change enables auto transcription.
        findViewById<AppCompatCheckBox>(R.id.transcribeNotificationCheckBox).setOnCheckedChangeListener { _, _ ->
            enableAutoTranscription()
        }
    }

    private fun enableAutoTranscription() {
        FirebaseAnalytics.getInstance(this).logEvent("TOGGLE_AUTO_TRANSLATE", Bundle())
        TranscribeNotifierToggler(this).enable(this)
        // Re-reading the toggler hides the checkbox once enabling has taken effect.
        updateTranscribeNotificationCheckBox()
    }

    private fun onCloseClicked() {
        firebaseAnalytics.logEvent("CLOSE_CLICKED", Bundle())
        closeActivity()
    }

    override fun onBackPressed() {
        // super is not called, so back also goes through the rate-us check instead of finishing
        // directly.
        closeActivity()
    }

    private fun onShareClicked() {
        firebaseAnalytics.logEvent("SHARE_CLICKED", Bundle())
        val content = findViewById<TextView>(R.id.transcribeTextView).text
        // share_text is a format string that receives the transcript as its argument.
        val text = getString(R.string.share_text, content)
        val intent = Intent(Intent.ACTION_SEND)
        startActivity(Intent.createChooser(intent
                .putExtra(Intent.EXTRA_TEXT, text)
                .setType("text/plain"),
                resources.getText(R.string.send_to)))
    }

    private fun onCopyClicked() {
        val text = findViewById<TextView>(R.id.transcribeTextView).text
        copyToClipboard(text)
        firebaseAnalytics.logEvent("COPY_CLICKED", Bundle())
        Toast.makeText(this, getString(R.string.text_has_been_copied), Toast.LENGTH_SHORT).show()
        // After copying, closeActivity either finishes or shows the rate-us dialog.
        closeActivity()
    }

    private fun copyToClipboard(text: CharSequence) {
        val clip = ClipData.newPlainText(getString(R.string.app_name), text)
        val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.primaryClip = clip
    }

    private fun closeActivity() {
        // When the dialog is shown the activity is not finished, so it stays under the dialog.
        if (shouldShowRateUs()) {
            RateUsDialog(this).show()
        } else {
            finish()
        }
    }

    private fun shouldShowRateUs(): Boolean {
        val usages = UsageLogger(this).getUsages()
        // The size test runs first, so last() is never reached on an empty list. For example, 11
        // records whose latest has 5 words and no earlier dialog gives true; 10 records, or a
        // latest of 7 words, gives false.
        return usages.size > 10 && usages.last().wordsCount < 7 && !RateUsDialog.isShownBefore(this)
    }

    // A touch outside the window closes it
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (MotionEvent.ACTION_OUTSIDE == event.action) {
            closeActivity()
            // The outside touch is consumed by closing; false is returned without passing it to
            // super.
            return false
        }
        return super.onTouchEvent(event)
    }

    private fun recognizeVoice() {
        // Bytes are read synchronously here, before any view changes.
        val voiceBytes = getVoiceBytes()
        findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
        val file = OpusFile.fromBytes(this, voiceBytes)
        showFunFacts(file.getDurationInMillis())
        // NO_WRAP yields one unbroken line with no newline characters.
        val base64 = Base64.encodeToString(voiceBytes, Base64.NO_WRAP)
        logStartMessageRecognize(base64)
        // The receiver is an inner class, so results come back to this activity instance.
        VoiceRecognizerService.startService(this, base64, VoiceResultReceiver())
        logSource()
    }

    private fun showFunFacts(messageLengthMillis: Long) {
        // The threshold is 10000 ms; a message of exactly ten seconds gets no fun facts.
        if (messageLengthMillis > 10000) {
            val content = findViewById<LinearLayout>(R.id.progressBar)
                    .findViewById<ViewGroup>(R.id.progress_bar_content)
            FunFactsView(content).putInContainer()
        }
    }

    private fun logSource() {
        if (isTrascriptionFromFile()) {
            FirebaseAnalytics.getInstance(this).logEvent("TRANSCRIBE_FROM_FILE", Bundle())
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("TRANSCRIBE_FROM_SHARE", Bundle())
        }
    }

    private fun isTrascriptionFromFile(): Boolean {
        return intent.hasExtra(FILE_PATH_EXTRA_KEY)
    }

    private fun getVoiceBytes(): ByteArray {
        // The file branch reads the whole file at the given path. The other branch casts
        // EXTRA_STREAM to a Uri, reads the whole stream with IOUtils, and closes it through use.
        return if (intent.hasExtra(FILE_PATH_EXTRA_KEY)) {
            File(intent.getStringExtra(FILE_PATH_EXTRA_KEY)).readBytes()
        } else {
            contentResolver.openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri).use { IOUtils.toByteArray(it) }
        }
    }

    private fun logStartMessageRecognize(base64File: String) {
        firebaseAnalytics.logEvent("START_MESSAGE_RECOGNIZE", Bundle().apply {
            // This logs the Base64 length, not the byte count; Base64 emits 4 characters per 3
            // bytes, so 300 bytes log as 400.
            putInt("MESSAGE_LENGTH", base64File.length)
        })
    }

    /**
     * Runs on the thread whose Handler the receiver was built with, which is the thread of
     * onCreate, so direct view updates are made there.
     */
    private fun onRecognitionResult(resultData: Bundle) {
        findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE

        findViewById<View>(R.id.native_ad_container).visibility = View.VISIBLE

        // The spinner is built only after a result arrives, so choosing a language cannot happen
        // while recognition is pending.
        initSpinner()
        handleResult(resultData)
    }

    private fun initSpinner() {
        val orderedLangList = createOrderedLangListForSpinner()
        val adapter = ArrayAdapter(
                this,
                R.layout.spinner_item,
                orderedLangList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val langSpinner = findViewById<AppCompatSpinner>(R.id.langSpinner)
        langSpinner.adapter = adapter
        langSpinner.onItemSelectedListener = onLangSelectedListener(orderedLangList)
    }

    private fun onLangSelectedListener(orderedLangList: List<LocaleAdapterItem>): AdapterView.OnItemSelectedListener {
        return object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {}

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                val langPrefs = LangPrefs(this@VoiceRecognizerActivity)
                // Position 0 always holds the preferred locale, so the spinner's first selection
                // callback returns here without restarting.
                if (langPrefs.preferredLocale == orderedLangList[position].locale) return

                firebaseAnalytics.logEvent("LOCALE_CHANGED", Bundle()
                        .apply {
                            putString("locale", orderedLangList[position].locale.toString())
                        })

                langPrefs.chooseLocale(orderedLangList[position].locale)
                // Restarting with the same intent repeats recognition on the same message under
                // the newly saved locale.
                startActivity(intent)
                finish()
            }
        }
    }

    private fun createOrderedLangListForSpinner(): List<LocaleAdapterItem> {
        val list = LangPrefs.AVAILABLE_LOCALES.map { LocaleAdapterItem(it) }
        val langItem = LocaleAdapterItem(LangPrefs(this).preferredLocale)
        // The preferred item goes first, followed by the available ones with that item removed;
        // this relies on LocaleAdapterItem equality. For example, available [en, ru, de] with
        // preferred ru gives [ru, en, de]. A preferred locale that is not available is simply
        // prepended to all of them.
        return listOf(langItem).plus(list - langItem)
    }

    private fun handleResult(resultData: Bundle) {
        if (resultData.containsKey(ERROR_KEY)) {
            // An error key takes precedence. Without it, both the text and the suggestion list are
            // required by the non-null assertions.
            showError(resultData.getString(ERROR_KEY)!!)
        } else {
            onRecognitionSuccess(resultData)
        }
    }

    private fun onRecognitionSuccess(resultData: Bundle) {
        val resultText = resultData.getString(KEY_RESULT_TEXT)!!
        showResult(resultText)
        val suggestions = resultData.getStringArrayList(KEY_RESULT_REPLY_SUGGESTIONS)!!
        showPossibleQuickAnswers(suggestions)
        logRecognitionUsage(resultText)
    }

    private fun logRecognitionUsage(resultText: String) {
        // Counts pieces between single spaces: "hi there" gives 2, an empty transcript gives 1,
        // and a double space adds an empty piece.
        val wordsCount = resultText.split(" ").size
        val date = Calendar.getInstance().time
        UsageLogger(this).log(UsageLogger.UsageRecord(wordsCount, date))
    }

    private fun showPossibleQuickAnswers(replySuggestions: List<String>) {
        for (suggestion in replySuggestions) {
            // Chips are appended and never cleared; a result arrives once per activity instance.
            findViewById<ChipGroup>(R.id.possibleAnswersChipGroup).addView(createChip(suggestion))
        }
    }

    private fun createChip(text: String): Chip {
        val chip = layoutInflater.inflate(R.layout.possible_answer_chip, null) as Chip
        chip.setOnClickListener { onSuggestionChipClicked(text) }
        chip.text = text
        return chip
    }

    /**
     * Copies the suggestion and shows a toast. Only when the message came from a file path does it
     * also launch the app below, and then it goes through closeActivity.
     */
    private fun onSuggestionChipClicked(text: String) {
        firebaseAnalytics.logEvent("QUICK_ANSWER_CLICKED", Bundle().apply {
            putString("text", text)
        })
        copyToClipboard(text)
        Toast.makeText(this, getString(R.string.suggestion_copied, text), Toast.LENGTH_LONG).show()
        if (isTrascriptionFromFile()) {
            launchWhatsapp()
        }
        closeActivity()
    }

    private fun launchWhatsapp() {
        startActivity(
                packageManager.getLaunchIntentForPackage("com.whatsapp")
        )
    }

    /**
     * The event name logged is the same whatever error message the service sent.
     */
    private fun showError(errorMessage: String) {
        findViewById<TextView>(R.id.error_text_view).apply {
            visibility = View.VISIBLE
            text = errorMessage
            setTextColor(ContextCompat.getColor(this@VoiceRecognizerActivity, R.color.colorSad))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sad, 0, 0, 0)
        }
        firebaseAnalytics.logEvent("ERROR_RECOGNIZING_TOO_LONG", Bundle.EMPTY)
    }

    private fun showResult(message: String) {
        findViewById<TextView>(R.id.transcribeTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.copy_view).visibility = View.VISIBLE
        findViewById<View>(R.id.share_view).visibility = View.VISIBLE
        findViewById<View>(R.id.close_view).visibility = View.VISIBLE
        findViewById<View>(R.id.card_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.transcribeTextView).text = message
        setAccuracy(message)

        logFinishMessageRecognize()
    }

    private fun setAccuracy(message: String) {
        val prefix = getString(R.string.translate_accuracy)
        // prefix, a space, then the accuracy word. With a 9-character prefix and the word high,
        // the coloured span covers indices 10 to 14, that word only.
        val string = SpannableString(prefix + " " + getAccurateString(message))

        string.setSpan(
                ForegroundColorSpan(getAccuracyColor(message)),
                prefix.length + 1,
                prefix.length + 1 + getAccurateString(message).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.accurity_text_view)
                .setText(string, TextView.BufferType.SPANNABLE)
    }

    private fun getAccuracyColor(message: String) =
            when (RecognitionAccuracy.calcAccuracy(message)) {
                HIGH -> Color.WHITE
                MEDIUM -> ContextCompat.getColor(this, R.color.colorNeutral)
            }

    private fun getAccurateString(message: String) =
            when (RecognitionAccuracy.calcAccuracy(message)) {
                HIGH -> getString(R.string.high)
                MEDIUM -> getString(R.string.medium)
            }

    private fun logFinishMessageRecognize() {
        firebaseAnalytics.logEvent("FINISH_MESSAGE_RECOGNIZE", Bundle.EMPTY)
    }

    /**
     * Handler() binds to the thread constructing the receiver, which is the thread of onCreate.
     * The annotation silences lint about ResultReceiver, a Parcelable, lacking its own CREATOR.
     */
    @SuppressLint("ParcelCreator")
    private inner class VoiceResultReceiver : ResultReceiver(Handler()) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // The non-null assertion requires the service to always send a Bundle; resultCode is
            // ignored, and errors are detected from the bundle's keys.
            onRecognitionResult(resultData!!)
        }
    }
}

/*
 * Runs VoiceRecognizerActivity end to end against the local network server. A voice file made by
 * TestWorld is shared or handed over by path, host.settle lets recognition and other replies
 * arrive, and then the screen is checked. The tests cover the transcript and its extras, the
 * fallback recognizer, errors, reuse of a kept result, the copy, share and close actions, the
 * rate-us dialog, changing language, the auto-transcribe checkbox and fun facts. Intents for other
 * apps are collected in started rather than run.
 */
package com.vellemex.voicemessagereco

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.support.design.chip.ChipGroup
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatSpinner
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vellemex.voicemessagereco.language.LangPrefs
import com.vellemex.voicemessagereco.voiceRecognition.UsageLogger
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TranscriptionTest {
    private val host = Host(out = {})
    private val started = mutableListOf<Intent>()
    /**
     * Made for each test instance, but TestWorld keeps the files, so each text is spoken and
     * encoded only once per run.
     */
    private val hello = TestWorld.speech("hello, I will call you back tomorrow")
    /**
     * Long enough to get a fun fact, where hello is not.
     */
    private val long = TestWorld.speech("this message is long enough for a fun fact: it goes on about the weather, " +
            "the meeting that starts at ten tomorrow morning, the documents to bring, and the lunch after it " +
            "with the whole team at the new place near the station")

    init {
        host.onOtherAppStarted = { started += it }
    }

    /**
     * Returns host.activity after settling, which is the screen on top at that point and may not
     * be the one the intent launched.
     */
    private fun transcribe(intent: Intent): Activity {
        host.launch(intent)
        host.settle(printChanges = false)
        return host.activity
    }

    private fun share(voice: File) = transcribe(host.shareIntent(voice))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.chips() = findViewById<ChipGroup>(R.id.possibleAnswersChipGroup)

    @Test
    fun sharedMessageShowsTheWordsHeardAccuracyChipsAndLanguages() {
        TestWorld.online()
        val activity = share(hello)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // Only one word is checked because the server's recognizer may not hear every word. The
        // transcript is passed as the failure message.
        assertTrue(activity.text(R.id.transcribeTextView), activity.text(R.id.transcribeTextView).contains("tomorrow"))
        assertTrue(activity.text(R.id.accurity_text_view).startsWith(activity.getString(R.string.translate_accuracy)))
        // Three chips for the three reply suggestions the server returns, and three languages in
        // the spinner.
        assertEquals(3, activity.chips().childCount)
        assertEquals(3, activity.findViewById<AppCompatSpinner>(R.id.langSpinner).adapter.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.native_ad_container).visibility)
    }

    @Test
    fun twoMessagesSharedBeforeTheServiceRunsAreEachTranscribed() {
        TestWorld.online()
        // Both are launched before any settling, so both requests are pending together. Each
        // screen must still get its own text: the second must not contain the first one's word.
        val first = host.launch(host.shareIntent(hello))
        val second = host.launch(host.shareIntent(TestWorld.speech("see you soon at the station")))
        host.settle(printChanges = false)
        assertTrue(first.text(R.id.transcribeTextView).contains("tomorrow"))
        assertTrue(second.text(R.id.transcribeTextView).let { it.isNotEmpty() && !it.contains("tomorrow") })
    }

    @Test
    fun googleTranscribesWhenScribyFails() {
        // The first recognizer answers 503, so the text comes from Google. Google's reply has no
        // suggestions, so there are no chips.
        TestWorld.online(failScriby = true)
        val activity = share(hello)
        assertTrue(activity.text(R.id.transcribeTextView).contains("tomorrow"))
        assertEquals(0, activity.chips().childCount)
    }

    @Test
    fun errorsTooLongConnectionAndOther() {
        TestWorld.online()
        // 125 seconds of silence, whose length the OggOpusMetadataRetriever shadow reads from the
        // file, is expected to be refused as too long.
        assertEquals(host.app.getString(R.string.too_long_message), share(TestWorld.silence(125)).text(R.id.error_text_view))
        // Text under an .opus name: the server's decoder fails and answers 400, which the screen
        // shows as a general failure.
        val notOpus = File.createTempFile("voice", ".opus").apply { writeText("not a voice message") }
        assertEquals(host.app.getString(R.string.could_not_trascribe_message), share(notOpus).text(R.id.error_text_view))
        // With the server stopped, the proxy still points at its port, so the connection fails and
        // the card stays hidden.
        TestWorld.offline()
        val activity = share(hello)
        assertEquals(host.app.getString(R.string.internet_connection_problem), activity.text(R.id.error_text_view))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_view).visibility)
    }

    @Test
    fun aResultIsKeptSoTheSameMessageNeedsNoNetwork() {
        TestWorld.online()
        val first = share(hello).text(R.id.transcribeTextView)
        // The network is now off, so the same text can only come from the kept result.
        TestWorld.offline()
        assertEquals(first, share(hello).text(R.id.transcribeTextView))
    }

    @Test
    fun fileMessageChipCopiesTheAnswerAndOpensWhatsApp() {
        TestWorld.online()
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // A launcher activity for com.whatsapp is registered so that the app's launch of it
        // resolves.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(whatsApp)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(whatsApp,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // An explicit intent carrying the file-path extra, instead of a share.
        val activity = transcribe(Intent(host.app, VoiceRecognizerActivity::class.java)
                .putExtra(VoiceRecognizerActivity.FILE_PATH_EXTRA_KEY, hello.path))
        // The first chip is OK, the first of the server's reply suggestions. Tapping it copies the
        // text, shows a toast, starts com.whatsapp and finishes the screen.
        activity.chips().getChildAt(0).performClick()
        host.settle(printChanges = false)
        assertEquals("OK", clipboard())
        assertEquals(host.app.getString(R.string.suggestion_copied, "OK"), ShadowToast.getTextOfLatestToast())
        assertEquals("com.whatsapp", started.single().component?.packageName)
        assertTrue(activity.isFinishing)
    }

    /**
     * The !! fails the test when nothing was copied.
     */
    private fun clipboard() = (host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun copyShareAndTheThreeWaysToClose() {
        TestWorld.online()
        var activity = share(hello)
        val text = activity.text(R.id.transcribeTextView)
        activity.findViewById<View>(R.id.share_view).performClick()
        host.settle(printChanges = false)
        // The share goes through a chooser, so the text is on the wrapped intent in EXTRA_INTENT,
        // formatted by share_text.
        assertEquals(host.app.getString(R.string.share_text, text),
                started.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        activity.findViewById<View>(R.id.copy_view).performClick()
        assertEquals(text, clipboard())
        // Copying also finishes the screen. Each later share opens a fresh screen to try one way
        // of closing.
        assertTrue(activity.isFinishing)

        activity = share(hello)
        activity.findViewById<View>(R.id.close_view).performClick()
        assertTrue(activity.isFinishing)
        activity = share(hello)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        activity = share(hello)
        // A touch outside the window, the third way to close.
        activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateUsShowsOnceAfterMoreThanTenUsesWhenTheLastWasShort() {
        TestWorld.online()
        // Ten records with 20 are logged before the share and one with 3 after it. That makes more
        // than ten uses, and the last is the short one when close is pressed.
        repeat(10) { UsageLogger(host.app).log(UsageLogger.UsageRecord(20, Date())) }
        val activity = share(hello)
        UsageLogger(host.app).log(UsageLogger.UsageRecord(3, Date()))
        activity.findViewById<View>(R.id.close_view).performClick()
        // The first close shows the rate-us dialog instead of finishing.
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle(printChanges = false)
        assertEquals("market://details?id=${host.app.packageName}", started.last().dataString)
        // The dialog has already been shown once, so this close finishes the screen.
        activity.findViewById<View>(R.id.close_view).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun choosingALanguageSavesItAndTranscribesAgain() {
        TestWorld.online()
        val activity = share(hello)
        val spinner = activity.findViewById<AppCompatSpinner>(R.id.langSpinner)
        // Spanish is found by its label so that the test does not depend on the spinner's order.
        val spanish = (0 until spinner.count).first { spinner.adapter.getItem(it).toString().startsWith("Spanish") }
        spinner.setSelection(spanish)
        host.settle(printChanges = false)
        assertEquals(Locale("es", "MX"), LangPrefs(host.app).preferredLocale)
        // Choosing saves es-MX, finishes this screen and opens a new one. The new screen
        // transcribes again with Spanish (Mexico) selected.
        assertTrue(activity.isFinishing)
        assertNotSame(activity, host.activity)
        assertTrue(host.activity.text(R.id.transcribeTextView).isNotEmpty())
        assertEquals("Spanish (Mexico)", host.activity.findViewById<AppCompatSpinner>(R.id.langSpinner).selectedItem.toString())
    }

    @Test
    fun autoTranscribeCheckBoxAsksForTheStoragePermission() {
        TestWorld.online()
        val activity = share(hello)
        activity.findViewById<AppCompatCheckBox>(R.id.transcribeNotificationCheckBox).performClick()
        host.settle(printChanges = false)
        // ShadowActivity's last requested permission shows what the checkbox asked for.
        assertEquals(listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aLongMessageInHebrewShowsAFunFactAndATapBringsAnother() {
        // IL gives iw-IL as the preferred locale, as LangPrefsTest shows. The long message is
        // needed for a fact to show while waiting.
        TestWorld.online("IL")
        val facts = share(long).findViewById<ViewGroup>(R.id.progress_bar_content)
        val fact = facts.getChildAt(0)
        assertTrue(fact.findViewById<TextView>(R.id.content).text.isNotEmpty())
        // The credit line starts with this prefix, followed by a name.
        assertTrue(fact.findViewById<TextView>(R.id.fact_credit).text.startsWith("An unimportant fact, by "))
        assertNotNull(fact.findViewById<ImageView>(R.id.fact_picture).drawable)
        facts.performClick()
        host.settle(printChanges = false)
        // A tap swaps the fact: there is still one child, but it is a new view.
        assertEquals(1, facts.childCount)
        assertNotSame(fact, facts.getChildAt(0))
        val noPicture = File.createTempFile("facts", ".json").apply {
            writeText("""[{"from_name": "Dana", "from_id": "1", "message": "A snail can sleep for three years."}]""")
        }
        // online reuses the running server and only swaps its facts file. This fact has no
        // full_picture, and its message must still be shown.
        TestWorld.online("IL", factsFile = noPicture)
        facts.performClick()
        host.settle(printChanges = false)
        assertEquals("A snail can sleep for three years.", facts.getChildAt(0).findViewById<TextView>(R.id.content).text.toString())
    }

    @Test
    fun noFunFactOutsideHebrewOrForAShortMessage() {
        TestWorld.online("US")
        // US gives en-US, so even the long message gets no fact. Choosing Hebrew next still gives
        // none for the short message.
        assertEquals(0, share(long).findViewById<ViewGroup>(R.id.progress_bar_content).childCount)
        LangPrefs(host.app).chooseLocale(Locale("iw", "IL"))
        assertEquals(0, share(hello).findViewById<ViewGroup>(R.id.progress_bar_content).childCount)
    }
}

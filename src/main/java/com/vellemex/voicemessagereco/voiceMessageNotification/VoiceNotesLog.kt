/*
 * Remembers the path of the last voice note that was announced, in private shared preferences, so
 * the same note is not announced twice.
 */
package com.vellemex.voicemessagereco.voiceMessageNotification

import android.content.Context
import android.content.SharedPreferences
import android.support.annotation.AnyThread

internal class VoiceNotesLog(private val context: Context) {
    companion object {
        private const val PREFS_NAME = "VOICE_NOTE_LOG_PREFS_NAME"
        private const val LAST_VOICE_MESSAGE_PATH_KEY = "LAST_VOICE_MESSAGE_PATH_KEY"
    }

    @AnyThread
    fun isNewNote(voiceMessageFilePath: String): Boolean {
        // Strings compare by character order, so a path counts as new only if it sorts strictly
        // after the stored one. An equal path, as from a repeated notification, does not count as
        // new.
        return getLastVoiceNotePath() < voiceMessageFilePath
    }

    @AnyThread
    private fun getLastVoiceNotePath(): String {
        return getSharedPrefs().getString(LAST_VOICE_MESSAGE_PATH_KEY, "") ?: ""
    }

    @AnyThread
    fun logNewestNote(voiceMessageFilePath: String) {
        getSharedPrefs().edit().putString(LAST_VOICE_MESSAGE_PATH_KEY, voiceMessageFilePath).apply()
    }

    private fun getSharedPrefs(): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}

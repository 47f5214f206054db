/*
 * Keeps a growing list of usage records, each a word count and a date, in the app's private shared
 * preferences as one string made by ObjectSerializer. Logging reads the whole list, appends one
 * record and writes the whole list back.
 */
package com.vellemex.voicemessagereco.voiceRecognition

import android.content.Context
import android.content.SharedPreferences

import com.vellemex.voicemessagereco.ObjectSerializer

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class UsageLogger(private val context: Context) {

    companion object {

        val USAGE_LIST_KEY = "USAGE_LIST_KEY"
    }

    fun log(record: UsageRecord) {
        val usages = getUsages()
        usages.add(record)
        saveList(usages)
    }

    fun getUsages(): ArrayList<UsageRecord> {
        // With nothing stored yet, the default is a serialized empty list, so the first read
        // yields an empty list.
        return ObjectSerializer.deserialize(getSharedPreferences()
                .getString(USAGE_LIST_KEY, ObjectSerializer.serialize(ArrayList<UsageRecord>()))) as ArrayList<UsageRecord>
    }

    private fun saveList(usageList: ArrayList<UsageRecord>) {
        getSharedPreferences().edit()
                .putString(USAGE_LIST_KEY, ObjectSerializer.serialize(usageList)).apply()
    }

    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(context.applicationContext.packageName, Context.MODE_PRIVATE)
    }

    data class UsageRecord(val wordsCount: Int, val date: Date) : Serializable
}

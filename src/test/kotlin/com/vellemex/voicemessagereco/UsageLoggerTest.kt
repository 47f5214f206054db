/*
 * Checks that UsageLogger starts with no records and returns, in order and unchanged, what earlier
 * loggers over the same application logged.
 */
package com.vellemex.voicemessagereco

import com.vellemex.voicemessagereco.voiceRecognition.UsageLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UsageLoggerTest {
    @Test
    fun theUsageListStartsEmptyAndSurvivesANewLogger() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(emptyList<UsageLogger.UsageRecord>(), UsageLogger(app).getUsages())
        val records = listOf(UsageLogger.UsageRecord(3, Date(1000)), UsageLogger.UsageRecord(12, Date(2000)))
        // A new logger is made for each record and for the read, so the records must live in
        // storage.
        records.forEach { UsageLogger(app).log(it) }
        assertEquals(records, UsageLogger(app).getUsages())
    }
}

/*
 * Checks how LangPrefs picks its locale: the country the local server reports becomes a saved
 * guess, chooseLocale overrides it, and with no guess the device locale or else the first
 * supported locale is used. Each prefs() makes a new LangPrefs, so the choice must persist in
 * storage.
 */
package com.vellemex.voicemessagereco

import com.vellemex.voicemessagereco.language.LangPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LangPrefsTest {
    private val deviceLocale = Locale.getDefault()
    private fun prefs() = LangPrefs(RuntimeEnvironment.getApplication())

    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun theIpGuessIsSavedAndASavedChoiceWins() {
        TestWorld.online("IL")
        assertEquals(Locale("iw", "IL"), prefs().preferredLocale)
        TestWorld.online("MX")
        assertEquals(Locale("iw", "IL"), prefs().preferredLocale)
        prefs().chooseLocale(Locale("es", "MX"))
        assertEquals(Locale("es", "MX"), prefs().preferredLocale)
    }

    @Test
    fun withNoGuessTheDeviceLocaleOrElseTheFirstOne() {
        TestWorld.online("FR")
        assertEquals(Locale("en", "US"), prefs().preferredLocale)
        TestWorld.offline()
        Locale.setDefault(Locale.FRANCE)
        assertEquals(Locale("iw", "IL"), prefs().preferredLocale)
    }

    @Test(expected = IllegalArgumentException::class)
    fun anUnsupportedChoiceIsRefused() = prefs().chooseLocale(Locale.FRANCE)
}

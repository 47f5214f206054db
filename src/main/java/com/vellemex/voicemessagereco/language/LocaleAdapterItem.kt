package com.vellemex.voicemessagereco.language

import java.util.Locale

/**
 * A wrapper to display a locale by its display name
 */
data class LocaleAdapterItem(val locale: Locale) {

    /**
     * Adapter text, e.g. "English (United States)" under an English default locale.
     */
    override fun toString(): String {
        return locale.displayName
    }

}

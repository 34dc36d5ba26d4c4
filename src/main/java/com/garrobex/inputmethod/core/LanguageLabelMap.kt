/*
 * Builds space-key labels for each non-auxiliary input subtype and looks them up again by locale.
 * Each label is keyed by the bracketed string form of the subtype's primary locale followed by its
 * extra locales. Subtypes with extra locales get their language codes joined by " - ". Other
 * subtypes get the primary locale's display language, written in that language. Only the Context
 * constructor calls buildLabels, so an instance made with no arguments returns the default label
 * until buildLabels is called.
 */
package com.garrobex.inputmethod.core

import android.content.Context
import android.view.inputmethod.InputMethodSubtype
import com.garrobex.inputmethod.core.quicksubtypeswitcher.SubtypeProvider
import com.garrobex.inputmethod.core.utils.InputMethodUtils
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Locale

class LanguageLabelMap() {

    // Keyed by the string form of the subtype's locale list
    private val labels: HashMap<String, String> = HashMap()
    private val separator = " - "
    private val defaultLabel = "!icon/space_key"

    constructor(context: Context) : this() {
        buildLabels()
    }

    fun buildLabels() {
        val subtypeList: MutableList<InputMethodSubtype> = SubtypeProvider.getSubtypes()
        val localeList = ArrayList<Locale>()
        for (subtype in subtypeList) {
            if (!subtype.isAuxiliary) {
                val primaryLocale = InputMethodUtils.getSubtypeLocale(subtype)
                val extraLocale = InputMethodUtils.getExtraLocales(subtype)
                var label: String

                localeList.add(primaryLocale)
                if (extraLocale != null) {
                    localeList.addAll(extraLocale)

                    var languages = ""
                    for (languageLocale in localeList) {
                        languages += separator + languageLocale.language
                    }
                    // Drops the leading separator, e.g. locales en and fr give " - en - fr", which
                    // becomes "en - fr".
                    val startIndex = separator.length
                    label = languages.substring(startIndex)
                } else {
                    label = primaryLocale.getDisplayLanguage(primaryLocale)
                }

                // Must match the key form built in getLabel; a later subtype with the same locales
                // overwrites the earlier label.
                val key = Arrays.toString(localeList.toArray())
                labels[key] = label

                // Clears the shared list so locales from this subtype do not leak into the next
                // key and label.
                localeList.clear()
            }
        }
    }

    // Falls back to the space key icon when only one label exists or no label matches
    fun getLabel(primaryLocale: Locale, extraLocales: Set<Locale>?): String {
        var keyLabel = defaultLabel
        // With only one stored key, the default icon is shown instead of a language label.
        if (labels.keys.size > 1 && !InputMethodUtils.isSpecialLocale(primaryLocale)) {
            val languageList = ArrayList<Locale>()
            languageList.add(primaryLocale)
            if (extraLocales != null) {
                languageList.addAll(extraLocales)
            }
            // If extraLocales iterates in a different order than at build time, the key differs
            // and the default is returned.
            keyLabel = labels[Arrays.toString(languageList.toArray())] ?: defaultLabel
        }
        return keyLabel
    }
}

package fr.dorberia.android.core

import java.util.Locale

/**
 * Any French locale, whatever its region, gets French; every other language gets English.
 */
internal fun translated(french: String, english: String): String =
    if (Locale.getDefault().language == "fr") french else english

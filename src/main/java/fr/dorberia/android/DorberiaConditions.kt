package fr.dorberia.android

import android.content.Context

/** Acceptance of the terms of use, kept in private preferences so that it can be read without the store. */
object DorberiaConditions {
    private const val PREFERENCES = "dorberia_conditions"
    private const val ACCEPTED = "accepted"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ACCEPTED, false)

    /** Written synchronously, so the acceptance is on disk before anything depends on it. */
    fun accept(context: Context) {
        check(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(ACCEPTED, true).commit())
    }
}

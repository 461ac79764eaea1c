/*
 * Exception that carries one Reason value, set by the code that throws it.
 */
package fr.dorberia.android.core

class DriveBackupFailure(val reason: Reason) : Exception() {
    enum class Reason { AUTHORIZE, ACCOUNT, MISSING, CODE, ARCHIVE, SIZE, UNAVAILABLE }
}

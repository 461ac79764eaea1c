package fr.dorberia.android.core

/** High-level Tor readiness state. */
enum class TorStatus {
    STARTING,

    READY,

    RETRYING,

    PAUSED,
}

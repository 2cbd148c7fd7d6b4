/*
 * Defines the stages a firmware update can report, from checking for a release through download,
 * upload, install, reconnect and verification, with Interrupted, BootstrapRequired and Error as
 * exits.
 */
package com.example.calorielens.update

/**
 * Being sealed, a when expression over these states can be exhaustive without an else branch.
 */
sealed interface FirmwareUpdateState {
    data object Idle : FirmwareUpdateState
    data object Checking : FirmwareUpdateState
    data class Available(val release: FirmwareRelease) : FirmwareUpdateState
    data class UpToDate(val version: String) : FirmwareUpdateState
    data class WaitingForWifi(val ssid: String) : FirmwareUpdateState
    /**
     * Only Available and ReadyForHandoff carry the whole release; later stages keep just its
     * version.
     */
    data class ReadyForHandoff(val release: FirmwareRelease) : FirmwareUpdateState
    /**
     * Percent is a plain Int with no range check here.
     */
    data class Downloading(val version: String, val percent: Int) : FirmwareUpdateState
    data class Uploading(val version: String, val percent: Int) : FirmwareUpdateState
    data class Installing(val version: String) : FirmwareUpdateState
    data class Reconnecting(val version: String) : FirmwareUpdateState
    data class Verifying(val version: String) : FirmwareUpdateState
    data class Complete(val version: String) : FirmwareUpdateState
    /**
     * Version may be null here, as in BootstrapRequired, unlike the other states that carry one.
     */
    data class Interrupted(val version: String?, val message: String) : FirmwareUpdateState
    data class BootstrapRequired(val currentVersion: String?) : FirmwareUpdateState
    /**
     * Unlike Interrupted, Error carries no version.
     */
    data class Error(val message: String) : FirmwareUpdateState
}

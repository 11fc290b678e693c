package com.tellanor.worker.calltracking

/**
 * One row of the device's call log, as far as call tracking needs it.
 */
data class DeviceCallLogRow(
    val id: Long,
    /** The raw dialled/received number. */
    val number: String,
    val type: Int,
    /** Call start time, epoch millis. */
    val dateEpochMs: Long,
    val durationSeconds: Int,
    /** The device's own cached contact name, if any. */
    val cachedName: String? = null,
    /** Identifies which SIM/account the call used, if known. */
    val simId: String? = null,
)

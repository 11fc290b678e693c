package com.tellanor.worker.calltracking

/**
 * One captured call. [sourceCallId] identifies the source of the call;
 * [deviceCallLogId] is the matching device call-log row id.
 */
data class CapturedCall(
    val sourceCallId: String,
    val deviceCallLogId: Long,
    val phoneNumber: String,
    val direction: String,
    val startedAtEpochMs: Long,
    val durationSeconds: Int?,
    val matchedLeadId: String?,
    val matchedLeadName: String?,
    val outcomeId: String?,
    val outcomeName: String?,
    val notes: String?,
    val synced: Boolean,
    val syncFailureCount: Int,
    // Follow-up reminder, with its own sync flag.
    val followUpRemindAtEpochMs: Long?,
    val followUpNotes: String?,
    val followUpSynced: Boolean,
    /** Server-side call log id, if known. */
    val serverCallLogId: String?,
    val simId: String? = null,
)

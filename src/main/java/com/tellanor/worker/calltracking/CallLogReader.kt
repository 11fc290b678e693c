/*
 * Queries the device call log for rows newer than a given row id and timestamp, mapping each
 * cursor row into a DeviceCallLogRow. The caller supplies the id bound and session start; the
 * companion maps call-log type codes to direction strings.
 */
package com.tellanor.worker.calltracking

import android.content.Context
import android.provider.CallLog

/**
 * CallLogReader — reads new rows from the device call log.
 *
 * Query failures are logged and whatever was read so far is returned.
 */
class CallLogReader(private val context: Context) {

  /**
   * Returns rows ordered by call date, oldest first; a null cursor yields an empty list.
   */
  fun queryNewRows(afterId: Long, sinceEpochMs: Long): List<DeviceCallLogRow> {
    val projection = arrayOf(
      CallLog.Calls._ID,
      CallLog.Calls.NUMBER,
      CallLog.Calls.TYPE,
      CallLog.Calls.DATE,
      CallLog.Calls.DURATION,
      CallLog.Calls.CACHED_NAME,
      CallLog.Calls.PHONE_ACCOUNT_ID
    )

    // Both bounds are applied together: a row needs an id strictly above afterId and a date at or
    // after sinceEpochMs.
    val selection =
      "${CallLog.Calls._ID} > ? AND ${CallLog.Calls.DATE} >= ?"
    val selectionArgs = arrayOf(afterId.toString(), sinceEpochMs.toString())
    val sortOrder = "${CallLog.Calls.DATE} ASC"

    val rows = mutableListOf<DeviceCallLogRow>()

    try {
      context.contentResolver
        .query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder)
        ?.use { cursor ->
          val idIdx = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
          val numberIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
          val typeIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
          val dateIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
          val durationIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
          // These two columns are optional; getColumnIndex returns -1 when absent, and the row
          // gets null for that field.
          val cachedNameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
          val simIdx = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)

          while (cursor.moveToNext()) {
            rows.add(
              DeviceCallLogRow(
                id = cursor.getLong(idIdx),
                number = cursor.getString(numberIdx) ?: "",
                type = cursor.getInt(typeIdx),
                dateEpochMs = cursor.getLong(dateIdx),
                durationSeconds = cursor.getInt(durationIdx),
                cachedName = if (cachedNameIdx != -1) cursor.getString(cachedNameIdx) else null,
                simId = if (simIdx != -1) cursor.getString(simIdx) else null
              )
            )
          }
        }
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return rows
  }

  companion object {
    fun toDirection(callLogType: Int): String {
      // Every type other than incoming or outgoing, such as missed, rejected or blocked, maps to
      // "MISSED".
      return when (callLogType) {
        CallLog.Calls.INCOMING_TYPE -> "INCOMING"
        CallLog.Calls.OUTGOING_TYPE -> "OUTGOING"
        else -> "MISSED"
      }
    }
  }
}

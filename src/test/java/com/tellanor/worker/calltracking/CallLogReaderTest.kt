/*
 * Checks CallLogReader: the rows it returns are those after a given row id and at or after a start
 * time, ordered oldest first by time, and call types map to direction names.
 */
package com.tellanor.worker.calltracking

import android.provider.CallLog.Calls
import com.tellanor.worker.addCallLogRow
import com.tellanor.worker.deviceCallLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallLogReaderTest {

  @Test
  fun readsRowsAboveTheMarkFromTheStartOldestFirst() {
    deviceCallLog()
    addCallLogRow("1", Calls.INCOMING_TYPE, 3_000) // id 1: at or below the mark
    addCallLogRow("2", Calls.INCOMING_TYPE, 999)   // id 2: before the start
    addCallLogRow("3", Calls.INCOMING_TYPE, 2_000)
    addCallLogRow("4", Calls.INCOMING_TYPE, 1_000)

    // Row 1 fails afterId and row 2 (999 ms) fails the start time; row 4, at exactly 1,000 ms,
    // passes, so the lower time bound is inclusive.
    val rows = CallLogReader(RuntimeEnvironment.getApplication()).queryNewRows(afterId = 1, sinceEpochMs = 1_000)

    assertEquals(listOf(4L, 3L), rows.map { it.id })
  }

  @Test
  fun typesMapToDirections() {
    assertEquals("INCOMING", CallLogReader.toDirection(Calls.INCOMING_TYPE))
    assertEquals("OUTGOING", CallLogReader.toDirection(Calls.OUTGOING_TYPE))
    // Blocked calls count as MISSED.
    assertEquals("MISSED", CallLogReader.toDirection(Calls.BLOCKED_TYPE))
  }
}

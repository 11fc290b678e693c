/*
 * Checks how the module lists and counts captured calls: calls without an outcome come newest
 * first, calls with a saved outcome that are not yet synced come oldest first, and the counts
 * agree with both lists.
 */
package com.tellanor.worker.calltracking

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.captureCalls
import com.tellanor.worker.js
import com.tellanor.worker.maps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J6: JS lists calls to log and calls to sync, and counts them. */
@RunWith(RobolectricTestRunner::class)
class ReadCallsTest {

  @Test
  fun unloggedNewestFirstPendingOldestFirstAndCounts() {
    val calls = captureCalls(1_000, 2_000, 3_000, 4_000)
    val db = CapturedCallDatabase.getInstance(RuntimeEnvironment.getApplication())
    // Saving outcomes for the calls at 1,000 and 3,000 ms moves them from unlogged to pending
    // sync.
    db.saveOutcome(calls[0].sourceCallId, "o-1", "Interested", null, null, null)
    db.saveOutcome(calls[2].sourceCallId, "o-1", "Interested", null, null, null)
    val module = callTrackingModule()

    fun startTimes(call: (Promise) -> Unit) =
      maps(js(call).value).map { it.getDouble("startedAtEpochMs").toLong() }
    assertEquals(listOf(4_000L, 2_000L), startTimes { module.getUnloggedCalls(it) })
    assertEquals(listOf(1_000L, 3_000L), startTimes { module.getPendingSyncCalls(it) })
    val counts = js { module.getCounts(it) }.value as ReadableMap
    // Two unlogged, two pending, four in total.
    assertEquals(listOf(2, 2, 4), listOf("unloggedCount", "pendingSyncCount", "totalCount").map { counts.getInt(it) })
  }
}

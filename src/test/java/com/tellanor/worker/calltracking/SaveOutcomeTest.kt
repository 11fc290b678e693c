/*
 * Checks saveOutcome through the module. Every field is stored with the sync flags still false,
 * and unique one-time sync work is enqueued. A request without an outcomeId is rejected, and an
 * unknown call resolves false.
 */
package com.tellanor.worker.calltracking

import androidx.work.WorkInfo
import com.facebook.react.bridge.JavaOnlyMap
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.captureCalls
import com.tellanor.worker.js
import com.tellanor.worker.testWorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J7: JS saves a call's outcome. */
@RunWith(RobolectricTestRunner::class)
class SaveOutcomeTest {

  @Test
  fun outcomeIsStoredAndSyncTriggered() {
    // The test WorkManager must exist before saving, so the enqueued sync lands in it.
    val work = testWorkManager()
    val (call) = captureCalls(1_000)
    val module = callTrackingModule()

    val saved = js {
      module.saveOutcome(JavaOnlyMap.of("sourceCallId", call.sourceCallId, "outcomeId", "o-1", "outcomeName", "Interested",
        "notes", "Wants a quote", "followUpRemindAtEpochMs", 86_400_000.0, "followUpNotes", "Send quote"), it)
    }

    assertEquals(true, saved.value)
    val stored = CapturedCallDatabase.getInstance(RuntimeEnvironment.getApplication()).getBySourceCallId(call.sourceCallId)!!
    // The JS double 86,400,000.0 is stored as the Long 86,400,000; both sync flags stay false
    // until the worker runs.
    assertEquals(listOf("o-1", "Interested", "Wants a quote", 86_400_000L, "Send quote", false, false),
      listOf(stored.outcomeId, stored.outcomeName, stored.notes, stored.followUpRemindAtEpochMs, stored.followUpNotes,
        stored.synced, stored.followUpSynced))
    assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(SyncWorker.ONE_TIME_WORK_NAME).get().single().state)

    // Without an outcomeId the promise is rejected with SAVE_OUTCOME_ERROR.
    assertEquals("SAVE_OUTCOME_ERROR", js { module.saveOutcome(JavaOnlyMap.of("sourceCallId", call.sourceCallId), it) }.rejectCode)
    // An unknown sourceCallId resolves false instead of rejecting.
    assertEquals(false, js { module.saveOutcome(JavaOnlyMap.of("sourceCallId", "unknown", "outcomeId", "o-1"), it) }.value)
  }
}

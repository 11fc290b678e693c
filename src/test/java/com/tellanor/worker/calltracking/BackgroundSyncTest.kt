/*
 * Runs one full background sync end to end. Two calls are captured, their outcomes and a follow-up
 * are saved through the module, which enqueues unique one-time sync work, and the test driver
 * marks that work's constraints met. The test then checks what the backend received, the server
 * ids and sync flags written back to the database, the refreshed access token, and the pending
 * count. A third call is then synced by running SyncWorker directly against a backend that names
 * the id "_id".
 */
package com.tellanor.worker.calltracking

import android.content.Context
import android.provider.CallLog
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.tellanor.worker.addCallLogRow
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.captureCalls
import com.tellanor.worker.js
import com.tellanor.worker.stubs.BackendStandIn
import com.tellanor.worker.testWorkManager
import com.tellanor.worker.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J8: the sync work sends saved outcomes and follow-ups to the backend. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {

  @Test
  fun savedOutcomesAndFollowUpsReachTheBackend() = BackendStandIn("access-1", "refresh-1").use { backend ->
    val app = RuntimeEnvironment.getApplication()
    val work = testWorkManager()
    val (first, second) = captureCalls(1_000, 2_000)
    val module = callTrackingModule()
    // The stored access token is "expired" while the backend issued "access-1", so the sync must
    // refresh exactly once with "refresh-1".
    js { module.setAuthCredentials("expired", "refresh-1", backend.url, it) }
    js { module.saveOutcome(JavaOnlyMap.of("sourceCallId", first.sourceCallId, "outcomeId", "o-1", "notes", "Not now"), it) }
    // 86,400,000 ms is one day after the epoch, which the backend receives as
    // "1970-01-02T00:00:00.000Z".
    js {
      module.saveOutcome(JavaOnlyMap.of("sourceCallId", second.sourceCallId, "outcomeId", "o-2",
        "followUpRemindAtEpochMs", 86_400_000.0, "followUpNotes", "Send quote"), it)
    }

    // Each saveOutcome enqueues the same unique work name; only the entry still ENQUEUED is the
    // one to run.
    val sync = work.getWorkInfosForUniqueWork(SyncWorker.ONE_TIME_WORK_NAME).get().single { it.state == WorkInfo.State.ENQUEUED }
    // Marking the constraints met lets the synchronous executor run the worker.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(sync.id)
    waitFor("the sync") { work.getWorkInfoById(sync.id).get()!!.state.isFinished }

    assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(sync.id).get()!!.state)
    assertEquals(1, backend.refreshes)
    val (log1, log2) = backend.callLogs
    // The first call started at 1,000 ms, hence calledAt "1970-01-01T00:00:01.000Z". It matched no
    // lead and had no cached name, and it is sent as "Direct Customer".
    assertEquals(listOf(first.sourceCallId, "+91 98765 43210", "OUTGOING", 60, "o-1", "Not now", "Direct Customer", "1970-01-01T00:00:01.000Z"),
      listOf("sourceCallId", "customerPhone", "direction", "durationSeconds", "outcomeId", "notes", "customerName", "calledAt").map { log1.get(it) })
    assertEquals(second.sourceCallId, log2.getString("sourceCallId"))
    val followUp = backend.followUps.single()
    // The follow-up points at the id the backend gave the second call log, so logs must be created
    // before their follow-ups.
    assertEquals(listOf(log2.getString("id"), "1970-01-02T00:00:00.000Z", "Send quote", "CALL"),
      listOf("callLogId", "remindAt", "notes", "type").map { followUp.get(it) })

    val db = CapturedCallDatabase.getInstance(app)
    val (synced1, synced2) = listOf(first, second).map { db.getBySourceCallId(it.sourceCallId)!! }
    assertEquals(listOf(true, log1.getString("id")), listOf(synced1.synced, synced1.serverCallLogId))
    assertEquals(listOf(true, log2.getString("id"), true), listOf(synced2.synced, synced2.serverCallLogId, synced2.followUpSynced))
    // The access token from the refresh is saved in the "call_tracking_auth" preferences for later
    // runs.
    assertEquals(backend.accessToken,
      app.getSharedPreferences("call_tracking_auth", Context.MODE_PRIVATE).getString("access_token", null))
    assertEquals(0, (js { module.getCounts(it) }.value as ReadableMap).getInt("pendingSyncCount"))

    // A backend that gives the new call log's id as "_id"
    backend.idKey = "_id"
    addCallLogRow("+91 98765 43212", CallLog.Calls.OUTGOING_TYPE, 3_000, 60)
    CallCaptureService.reconcileCalls(app, 0)
    val third = db.getUnloggedCalls().single()
    // Saving straight to the database enqueues no work, so the worker is built and started by hand
    // below.
    db.saveOutcome(third.sourceCallId, "o-3", "Interested", null, null, null)
    assertEquals(Result.success(), TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().startWork().get())
    // The server id is read from "_id" when the backend sends it under that key.
    assertEquals(listOf(true, "call-log-3"), db.getBySourceCallId(third.sourceCallId)!!.let { listOf(it.synced, it.serverCallLogId) })
    // Three logs in all: the two calls already synced are not sent again.
    assertEquals(3, backend.callLogs.size)
  }
}

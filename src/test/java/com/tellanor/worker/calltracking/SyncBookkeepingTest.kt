/*
 * Checks that the module's bookkeeping calls, run through the js helper, change one captured
 * call's row as their names say. It also checks that the module's sync lock is the same lock
 * SyncWorker takes. The call is first given an outcome through saveOutcome, and each later call's
 * reported value is compared with the stored row.
 */
package com.tellanor.worker.calltracking

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.captureCalls
import com.tellanor.worker.js
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J9: the JS side's own sync changes the rows and shares the worker's lock. */
@RunWith(RobolectricTestRunner::class)
class SyncBookkeepingTest {

  @Test
  fun rowsChangeAsNamedAndOneLockIsShared() {
    val app = RuntimeEnvironment.getApplication()
    val (call) = captureCalls(1_000)
    val db = CapturedCallDatabase.getInstance(app)
    db.saveOutcome(call.sourceCallId, "o-1", "Interested", null, 86_400_000L, null)
    val module = callTrackingModule()
    val id = call.sourceCallId

    assertEquals(true, js { module.markSyncFailed(id, it) }.value)
    assertEquals(1, db.getBySourceCallId(id)!!.syncFailureCount)
    assertEquals(true, js { module.markSynced(id, "call-log-9", it) }.value)
    // markSynced sets synced and the server call log id but must leave followUpSynced false, since
    // that flag is set only by its own call.
    assertEquals(listOf(true, "call-log-9", false), db.getBySourceCallId(id)!!.let { listOf(it.synced, it.serverCallLogId, it.followUpSynced) })
    assertEquals(true, js { module.markFollowUpSynced(id, it) }.value)
    assertEquals(true, db.getBySourceCallId(id)!!.followUpSynced)

    assertEquals(true, js { module.acquireSyncLock(it) }.value)
    assertEquals(false, js { module.acquireSyncLock(it) }.value)
    val worker = TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build()
    // While the JS side holds the lock, the worker returns retry instead of syncing, which shows
    // that the lock is shared; after a release the lock can be taken again.
    assertEquals(ListenableWorker.Result.retry(), worker.startWork().get())
    assertEquals(true, js { module.releaseSyncLock(it) }.value)
    assertEquals(true, js { module.acquireSyncLock(it) }.value)
  }
}

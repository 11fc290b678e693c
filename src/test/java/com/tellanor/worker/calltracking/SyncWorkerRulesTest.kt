/*
 * Runs fresh SyncWorker instances against BackendStandIn, over one captured call that has an
 * outcome, through three states in turn. With nothing saved, the worker fails outright. With an
 * expired access token and a refresh token the backend rejects, it retries, records one failure
 * and keeps the old access token. With the accepted token but a call log id the backend never
 * issued, it retries with the call still marked synced and posts no follow-up.
 */
package com.tellanor.worker.calltracking

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.tellanor.worker.captureCalls
import com.tellanor.worker.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWorkerRulesTest {

  @Test
  fun missingUrlFailsRefusedRefreshAndRefusedFollowUpRetry() = BackendStandIn("access-1", "refresh-1").use { backend ->
    val app = RuntimeEnvironment.getApplication()
    val (call) = captureCalls(1_000)
    val db = CapturedCallDatabase.getInstance(app)
    db.saveOutcome(call.sourceCallId, "o-1", "Interested", null, 86_400_000L, null)
    fun sync() = TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().startWork().get()
    fun stored() = db.getBySourceCallId(call.sourceCallId)!!

    assertEquals(Result.failure(), sync())

    SyncWorker.saveAuthCredentials(app, "expired", "unknown-refresh", backend.url)
    assertEquals(Result.retry(), sync())
    assertEquals(listOf(false, 1), listOf(stored().synced, stored().syncFailureCount))
    assertEquals("expired", app.getSharedPreferences("call_tracking_auth", Context.MODE_PRIVATE).getString("access_token", null))

    SyncWorker.saveAuthCredentials(app, "access-1", null, null)
    db.markSynced(call.sourceCallId, "call-log-unknown")
    assertEquals(Result.retry(), sync())
    assertEquals(listOf(true, false), listOf(stored().synced, stored().followUpSynced))
    assertEquals(0, backend.followUps.size)
  }
}

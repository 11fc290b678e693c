/*
 * Checks the capture service end to end. JS starts tracking, and the service comes up in the
 * foreground with its notification channel. It then copies only call-log rows from the shift's
 * start onward, matches them against the lead cache, stores each once and emits "onCallFinished"
 * per call. It also picks up a row added later through the call-log observer, and ignores rows
 * once tracking stops.
 */
package com.tellanor.worker.calltracking

import android.app.NotificationManager
import android.os.Looper
import android.provider.CallLog.Calls
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.tellanor.worker.addCallLogRow
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.deviceCallLog
import com.tellanor.worker.js
import com.tellanor.worker.jsEvents
import com.tellanor.worker.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J4, J12: the capture service copies new call-log rows of the shift and tells JS of each. */
@RunWith(RobolectricTestRunner::class)
class CallCaptureTest {

  private fun finishedCalls() = jsEvents.filter { it.first == "onCallFinished" }.map { it.second as ReadableMap }

  @Test
  fun newCallsOfTheShiftAreStoredOnceAndSentToJs() {
    val app = RuntimeEnvironment.getApplication()
    deviceCallLog()
    val module = callTrackingModule()
    val db = CapturedCallDatabase.getInstance(app)
    // The cached lead's "098765 43210" and the incoming call's "+91 98765-43210" share their last
    // ten digits, so the incoming call links to lead-1.
    js { module.syncLeadCache(JavaOnlyArray.of(JavaOnlyMap.of("id", "lead-1", "name", "Ravi Kumar", "phone", "098765 43210")), it) }
    val start = 1_700_000_000_000L
    // Started a minute before the shift, so it is never captured.
    addCallLogRow("+91 90000 00000", Calls.MISSED_TYPE, start - 60_000)
    addCallLogRow("+91 98765-43210", Calls.INCOMING_TYPE, start + 1_000, 65)
    // A zero duration and the cached name " Asha Rao " are stored as null and "Asha Rao".
    addCallLogRow("555 0100", Calls.OUTGOING_TYPE, start + 2_000, 0, " Asha Rao ")
    module.addListener("onCallFinished")

    module.startTracking(start.toDouble())
    // Builds the service from the intent that startTracking started.
    val service = Robolectric.buildService(CallCaptureService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)

    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals(CallCaptureService.CHANNEL_ID, notification.channelId)
    assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(CallCaptureService.CHANNEL_ID))

    waitFor("two calls") { finishedCalls().size == 2 }
    // Unlogged calls come newest first, so the outgoing call at start+2,000 precedes the incoming
    // one at start+1,000.
    val (outgoing, incoming) = db.getUnloggedCalls()
    assertEquals(listOf("INCOMING", 65, "lead-1", "Ravi Kumar"),
      listOf(incoming.direction, incoming.durationSeconds, incoming.matchedLeadId, incoming.matchedLeadName))
    assertEquals(listOf("OUTGOING", null, null, "Asha Rao"),
      listOf(outgoing.direction, outgoing.durationSeconds, outgoing.matchedLeadId, outgoing.matchedLeadName))
    assertEquals(setOf(incoming.sourceCallId, outgoing.sourceCallId), finishedCalls().map { it.getString("sourceCallId") }.toSet())

    // A second pass over the same rows stores nothing and emits nothing, since those rows are
    // already stored.
    assertEquals(0, CallCaptureService.reconcileCalls(app, start))
    assertEquals(2, finishedCalls().size)

    addCallLogRow("555 0199", Calls.REJECTED_TYPE, start + 3_000)
    // Running the main looper delivers the call-log change to the service's observer.
    shadowOf(Looper.getMainLooper()).idle()
    waitFor("the observed call") { finishedCalls().size == 3 }
    // A rejected call is stored as MISSED and, being newest, is listed first.
    assertEquals("MISSED", db.getUnloggedCalls().first().direction)

    module.stopTracking()
    addCallLogRow("555 0200", Calls.INCOMING_TYPE, start + 4_000, 10)
    // After stopTracking the shift is over, so reconcileCalls stores nothing and the total stays
    // at 3.
    assertEquals(0, CallCaptureService.reconcileCalls(app, start))
    assertEquals(3, db.getCounts()["totalCount"])
    module.removeListeners(1)
    service.destroy()
  }
}

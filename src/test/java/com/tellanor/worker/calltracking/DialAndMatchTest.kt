/*
 * Checks that dialNumber opens the dialer with the trimmed number, and that a pending
 * waitForMatchingCall resolves with the first later call-log row whose number matches on its last
 * ten digits.
 */
package com.tellanor.worker.calltracking

import android.content.Intent
import android.provider.CallLog.Calls
import com.facebook.react.bridge.ReadableMap
import com.tellanor.worker.JsCall
import com.tellanor.worker.addCallLogRow
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.deviceCallLog
import com.tellanor.worker.js
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5: JS dials a number, then waits for that call to show in the call log. */
@RunWith(RobolectricTestRunner::class)
class DialAndMatchTest {

  @Test
  fun dialOpensTheDialerAndTheCallThatFollowsIsFound() {
    val app = RuntimeEnvironment.getApplication()
    deviceCallLog()
    val module = callTrackingModule()
    val since = System.currentTimeMillis()
    module.startTracking(since.toDouble())

    assertEquals(true, js { module.dialNumber(" +91 98765 43210 ", it) }.value)
    val dial = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_DIAL, dial.action)
    // Only the outer spaces are trimmed; the inner spaces stay in the tel: URI.
    assertEquals("tel:+91 98765 43210", dial.dataString)

    // Built by hand rather than through js(), because the row must be added while the wait is
    // still pending.
    val wait = JsCall()
    module.waitForMatchingCall("98765 43210", since.toDouble(), wait.promise)
    // "+919876543210" and "98765 43210" share the last ten digits, and the row is dated after
    // since.
    addCallLogRow("+919876543210", Calls.OUTGOING_TYPE, since + 500, 30)

    val call = wait.await().value as ReadableMap
    assertEquals("+919876543210", call.getString("phoneNumber"))
    assertEquals(30, call.getInt("durationSeconds"))
  }
}

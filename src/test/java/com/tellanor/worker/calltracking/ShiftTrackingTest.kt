/*
 * Drives a shift through the call tracking module under Robolectric and checks what it does to the
 * app. Starting must mark the shift active, start CallCaptureService with the shift's start time,
 * and enqueue one periodic and one one-time sync under their unique names. Stopping must then
 * clear the active flag and stop that same service.
 */
package com.tellanor.worker.calltracking

import androidx.work.WorkManager
import com.tellanor.worker.callTrackingModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J3: JS starts and stops a shift. */
@RunWith(RobolectricTestRunner::class)
class ShiftTrackingTest {

  @Test
  fun startTrackingStartsCaptureAndSyncAndStopTrackingEndsThem() {
    val app = RuntimeEnvironment.getApplication()
    val module = callTrackingModule()

    module.startTracking(1_700_000_000_000.0)

    assertTrue(CallCaptureService.isShiftActive(app))
    val started = shadowOf(app).nextStartedService
    assertEquals(CallCaptureService::class.java.name, started.component!!.className)
    // The start time goes in as a Double and must reach the service extra as the same Long;
    // because the default is 0, a missing extra fails the check.
    assertEquals(1_700_000_000_000L, started.getLongExtra(CallCaptureService.EXTRA_SESSION_START_EPOCH_MS, 0))
    val work = WorkManager.getInstance(app)
    assertEquals(1, work.getWorkInfosForUniqueWork(SyncWorker.PERIODIC_WORK_NAME).get().size)
    assertEquals(1, work.getWorkInfosForUniqueWork(SyncWorker.ONE_TIME_WORK_NAME).get().size)

    module.stopTracking()

    assertFalse(CallCaptureService.isShiftActive(app))
    assertEquals(CallCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}

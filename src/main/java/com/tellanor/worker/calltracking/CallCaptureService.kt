/*
 * Runs a foreground service that, while a shift flag in SharedPreferences is on, copies new device
 * call-log rows into CapturedCallDatabase. Two triggers feed one path: a ContentObserver on the
 * call-log URI and a coroutine poll loop both call checkNewCalls, which launches reconcileCalls on
 * the service scope. Each sweep reads rows above the database's highest stored call-log id and not
 * older than the session start, matches each number to a cached lead, and emits a JS event only
 * for calls that insertCall accepts. The session start is set per start command and shared by
 * every later sweep.
 */
package com.tellanor.worker.calltracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CallCaptureService — foreground service that watches the device call log.
 *
 * It observes CallLog changes and also polls every POLL_INTERVAL_MS, forwarding
 * new rows into CapturedCallDatabase and emitting a JS event for each newly
 * stored call.
 */
class CallCaptureService : Service() {

  /**
   * No dispatcher is given, so launched sweeps run on Dispatchers.Default, off the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob())
  /**
   * Observer callbacks arrive on the main thread; they only launch a coroutine, so no call-log or
   * database work runs there.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Lower bound on call DATE, read by every sweep until the next start command replaces it.
   */
  private var sessionStartEpochMs: Long = 0L

  private val contentObserver = object : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
      checkNewCalls()
    }
  }

  // Besides the observer, the call log is also polled on a 2-minute tick.
  private var pollJob: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A non-null intent without the extra gives 0, so no row is filtered by date; a null intent,
    // as on a START_STICKY restart, gives the current time, so only calls from the restart onward
    // are picked up.
    sessionStartEpochMs = intent?.getLongExtra(EXTRA_SESSION_START_EPOCH_MS, 0L)
      ?: System.currentTimeMillis()

    // The service becomes foreground before any call-log access, so a failed observer registration
    // still stops a started foreground service.
    startForeground(NOTIFICATION_ID, buildNotification())

    try {
      // notifyForDescendants is true so changes to individual call-log row URIs also trigger a
      // sweep.
      contentResolver.registerContentObserver(
        CallLog.Calls.CONTENT_URI,
        true,
        contentObserver
      )
    } catch (e: SecurityException) {
      // No call log access — nothing to observe.
      stopSelf()
      return START_NOT_STICKY
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // Cancelling the previous loop keeps repeated start commands from stacking several poll loops.
    pollJob?.cancel()
    pollJob = scope.launch {
      while (true) {
        checkNewCalls()
        delay(POLL_INTERVAL_MS)
      }
    }

    // Run one immediate reconciliation so we catch anything that happened
    // between shift start and the first observer notification.
    checkNewCalls()

    // The system may recreate the service after it is killed; that restart passes a null intent.
    return START_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    try {
      contentResolver.unregisterContentObserver(contentObserver)
    } catch (_: Exception) {
      // ignored
    }
    pollJob?.cancel()
    // Cancelling the scope also stops any sweep still in flight.
    scope.cancel()
  }

  /**
   * Each call launches its own coroutine, so observer, poll and startup sweeps can run at the same
   * time.
   */
  private fun checkNewCalls() {
    scope.launch {
      try {
        reconcileCalls(applicationContext, sessionStartEpochMs)
      } catch (e: SecurityException) {
        // Call log permission was revoked — stop the service
        stopSelf()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun buildNotification(): Notification {
    val notificationManager = getSystemService(NotificationManager::class.java)
    // The channel is created only if it is not already registered.
    if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Corvantic Call Tracking Service",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "Active sales call detection and disposition logging"
      }
      notificationManager.createNotificationChannel(channel)
    }

    val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = PendingIntent.getActivity(
      /* context = */ this,
      /* requestCode = */ 0,
      /* intent = */ notificationIntent,
      /* flags = */ PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Corvantic Call Tracking Active")
      .setContentText("Monitoring sales calls for automatic disposition notes")
      .setSmallIcon(android.R.drawable.stat_notify_call_mute)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .build()
  }

  companion object {
    const val CHANNEL_ID = "jaivexa_call_tracking_channel"
    const val NOTIFICATION_ID = 2001
    const val EXTRA_SESSION_START_EPOCH_MS = "session_start_epoch_ms"

    // Shift-active flag kept in SharedPreferences; reconciliation is a no-op
    // while it is off.
    private const val PREFS_NAME = "jaivexa_call_tracking_prefs"
    private const val KEY_SHIFT_ACTIVE = "is_shift_active"
    /**
     * 2 × 60 × 1000 = 120000 ms between polls.
     */
    private const val POLL_INTERVAL_MS = 2 * 60 * 1000L

    fun setShiftActive(context: Context, active: Boolean) {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SHIFT_ACTIVE, active)
        .apply()
    }

    fun isShiftActive(context: Context): Boolean {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_SHIFT_ACTIVE, false)
    }

    /**
     * One-shot reconciliation sweep.
     *
     * Returns the number of newly-persisted calls.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun reconcileCalls(context: Context, sessionStartEpochMs: Long): Int {
      // With the shift flag off, no database or call-log access happens.
      if (!isShiftActive(context)) return 0

      val db = CapturedCallDatabase.getInstance(context)
      val reader = CallLogReader(context)

      // Only call-log rows with an id above this value are read, so rows already stored are not
      // read again.
      val hwm = db.getMaxDeviceCallLogId()
      val rows = reader.queryNewRows(hwm, sessionStartEpochMs)
      if (rows.isEmpty()) return 0

      var inserted = 0
      for (row in rows) {
        // The source call id is built from both the call-log id and the call's timestamp.
        val sourceCallId = CapturedCallDatabase.generateSourceCallId(
          row.id,
          row.dateEpochMs
        )
        // A matched lead's name wins over the call log's cached name; a cached name of only spaces
        // becomes null. A duration of 0, as for an unanswered call, is stored as null.
        val lead = db.matchLeadByPhone(row.number)
        // Fields the call log cannot supply start out empty.
        val call = CapturedCall(
          sourceCallId,
          row.id,
          row.number,
          CallLogReader.toDirection(row.type),
          row.dateEpochMs,
          if (row.durationSeconds > 0) row.durationSeconds else null,
          lead?.id,
          lead?.name ?: row.cachedName?.trim()?.ifBlank { null },
          null,
          null,
          null,
          false,
          0,
          null,
          null,
          true,
          null,
          row.simId
        )

        // Only calls that insertCall reports as stored are counted and sent to JS.
        if (db.insertCall(call)) {
          inserted++
          CallTrackingModule.emitCallFinished(call)
        }
      }
      return inserted
    }
  }
}

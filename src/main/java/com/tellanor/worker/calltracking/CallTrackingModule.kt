/*
 * Connects JavaScript to native call tracking. startTracking and stopTracking toggle the shift
 * flag and start or stop CallCaptureService, and startTracking also schedules sync work.
 * dialNumber opens the dialer and starts one tracked polling job that reconciles the call log and
 * looks for the dialed number. Most database, lead-cache and contact calls run on moduleScope and
 * settle their Promise from there. Native code reaches JS through emitCallFinished, which uses the
 * static instance that each new module sets in init.
 */
package com.tellanor.worker.calltracking

import android.content.Intent
import android.net.Uri
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * JS-visible module for call tracking: starts and stops call capture,
 * exposes captured calls and cached leads, and emits call events to JS.
 */
class CallTrackingModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope,
     * and Dispatchers.IO keeps blocking database and contacts work off the bridge thread.
     */
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single dial waiter. startCallWaiterLoop cancels the previous one before launching
     * a new one, and stopTracking cancels it.
     */
    private var activeCallWaiterJob: Job? = null

    companion object {
        /**
         * Points at the module constructed most recently, so callers without a module reference
         * can still emit events.
         */
        private var instance: CallTrackingModule? = null

        /**
         * Returns silently when no module exists yet or the React instance is not active, so it
         * can be called at any time; otherwise it emits "onCallFinished" with the callToMap
         * payload.
         */
        fun emitCallFinished(call: CapturedCall) {
            val mod = instance ?: return
            if (!mod.reactApplicationContext.hasActiveReactInstance()) return
            val params = callToMap(call)
            mod.reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("onCallFinished", params)
        }

        /**
         * Each nullable field is written as an explicit null, so JS always sees every key. Long
         * fields are sent as doubles, which hold whole numbers exactly up to 2^53.
         */
        fun callToMap(call: CapturedCall): WritableMap = Arguments.createMap().apply {
            putString("sourceCallId", call.sourceCallId)
            putDouble("deviceCallLogId", call.deviceCallLogId.toDouble())
            putString("phoneNumber", call.phoneNumber)
            putString("direction", call.direction)
            putDouble("startedAtEpochMs", call.startedAtEpochMs.toDouble())
            if (call.durationSeconds != null) putInt("durationSeconds", call.durationSeconds) else putNull("durationSeconds")
            if (call.matchedLeadId != null) putString("matchedLeadId", call.matchedLeadId) else putNull("matchedLeadId")
            if (call.matchedLeadName != null) putString("matchedLeadName", call.matchedLeadName) else putNull("matchedLeadName")
            if (call.outcomeId != null) putString("outcomeId", call.outcomeId) else putNull("outcomeId")
            if (call.outcomeName != null) putString("outcomeName", call.outcomeName) else putNull("outcomeName")
            if (call.notes != null) putString("notes", call.notes) else putNull("notes")
            putBoolean("synced", call.synced)
            putInt("syncFailureCount", call.syncFailureCount)
            if (call.followUpRemindAtEpochMs != null) putDouble("followUpRemindAtEpochMs", call.followUpRemindAtEpochMs.toDouble()) else putNull("followUpRemindAtEpochMs")
            if (call.followUpNotes != null) putString("followUpNotes", call.followUpNotes) else putNull("followUpNotes")
            putBoolean("followUpSynced", call.followUpSynced)
            if (call.serverCallLogId != null) putString("serverCallLogId", call.serverCallLogId) else putNull("serverCallLogId")
            if (call.simId != null) putString("simId", call.simId) else putNull("simId")
        }
    }

    init {
        // A later construction replaces the earlier reference, and emitCallFinished then targets
        // the newer module.
        instance = this
    }

    override fun getName(): String = "CallTrackingModule"

    // ----- Tracking lifecycle -----

    @ReactMethod
    fun startTracking(sessionStartEpochMs: Double) {
        val ctx = reactApplicationContext
        // Set to true before the service starts; stopTracking sets it back to false before
        // stopping the service.
        CallCaptureService.setShiftActive(ctx, true)
        val intent = Intent(ctx, CallCaptureService::class.java).apply {
            // JS passes milliseconds as a double, and toLong drops any fractional part.
            putExtra(CallCaptureService.EXTRA_SESSION_START_EPOCH_MS, sessionStartEpochMs.toLong())
        }
        // From Android O on, a service started this way must go through startForegroundService;
        // earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
        // Schedule periodic sync
        SyncWorker.schedulePeriodic(ctx)
        // Kick off an immediate sync
        SyncWorker.triggerNow(ctx)
    }

    @ReactMethod
    fun stopTracking() {
        val ctx = reactApplicationContext
        CallCaptureService.setShiftActive(ctx, false)
        // Only the dial waiter is cancelled here. Coroutines launched by waitForMatchingCall are
        // not tracked and keep polling.
        ctx.stopService(Intent(ctx, CallCaptureService::class.java))
        activeCallWaiterJob?.cancel()
    }

    // ----- Auto-dial -----

    @ReactMethod
    fun dialNumber(phoneNumber: String, promise: Promise) {
        // Any exception, for example when no activity handles the dial intent, rejects with
        // DIAL_ERROR and the waiter is never started.
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                // ACTION_DIAL opens the dialer with the number filled in, and the user still has
                // to place the call.
                data = Uri.parse("tel:${phoneNumber.trim()}")
                // Needed because the activity is started from an application context rather than
                // from an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            reactApplicationContext.startActivity(intent)
            // Uses the current time as the dial timestamp. The promise resolves true once the
            // dialer opens, not when the call is found.
            startCallWaiterLoop(phoneNumber, System.currentTimeMillis())
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DIAL_ERROR", e.message, e)
        }
    }

    // Polls the call log until the dialed call shows up, backing off after 20 attempts
    private fun startCallWaiterLoop(phoneNumber: String, dialTimestampMs: Long) {
        // Cancels any earlier waiter so that only one dial is polled at a time.
        activeCallWaiterJob?.cancel()
        activeCallWaiterJob = moduleScope.launch {
            val db = CapturedCallDatabase.getInstance(reactApplicationContext)
            // Five seconds of slack before the dial time: dialing at 1,000,000 ms accepts calls
            // starting at 995,000 ms or later.
            val searchFrom = dialTimestampMs - 5_000L
            // At most 70 passes: 20 delays of 1.5 s plus 50 of 3 s gives about 180 s of waiting,
            // on top of reconcile time.
            for (i in 0 until 70) {
                // Checked once per pass so a cancelled waiter stops before its next reconcile.
                if (!isActive) return@launch
                try {
                    // Errors are swallowed, so a failed reconcile only costs that pass and the
                    // next pass tries again.
                    CallCaptureService.reconcileCalls(reactApplicationContext, searchFrom)
                } catch (_: Exception) {}
                db.getBySourceCallId("")
                // Only the first 10 unlogged rows, in the database's order, are checked against
                // the time window and the number.
                val unlogged = db.getUnloggedCalls(10)
                val match = unlogged.firstOrNull { call ->
                    call.startedAtEpochMs >= searchFrom &&
                        PhoneNumberUtils.matches(call.phoneNumber, phoneNumber)
                }
                if (match != null) break
                delay(if (i < 20) 1_500L else 3_000L)
            }
        }
    }

    /**
     * Runs the same polling as the dial waiter over 20 unlogged rows, then resolves with the
     * matching call's map or with null. It is not stored in activeCallWaiterJob.
     */
    @ReactMethod
    fun waitForMatchingCall(phoneNumber: String, sinceEpochMs: Double, promise: Promise) {
        moduleScope.launch {
            val db = CapturedCallDatabase.getInstance(reactApplicationContext)
            // Same five-second slack as the waiter, measured back from the time JS supplies.
            val searchFrom = sinceEpochMs.toLong() - 5_000L
            var found: CapturedCall? = null
            for (i in 0 until 70) {
                // Uses break rather than return so the resolve below still runs.
                if (!isActive) break
                try {
                    CallCaptureService.reconcileCalls(reactApplicationContext, searchFrom)
                } catch (_: Exception) {}
                found = db.getUnloggedCalls(20).firstOrNull { call ->
                    call.startedAtEpochMs >= searchFrom &&
                        PhoneNumberUtils.matches(call.phoneNumber, phoneNumber)
                }
                if (found != null) break
                delay(if (i < 20) 1_500L else 3_000L)
            }
            // Null means no matching unlogged call showed up in any of the 70 passes.
            if (found != null) promise.resolve(callToMap(found))
            else promise.resolve(null)
        }
    }

    // ----- Database queries -----

    @ReactMethod
    fun getUnloggedCalls(promise: Promise) {
        // Reads run on the IO scope, and any failure rejects with DB_ERROR.
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                // Returns at most 100 rows.
                val calls = db.getUnloggedCalls(100)
                val array = WritableNativeArray()
                for (call in calls) array.pushMap(callToMap(call))
                promise.resolve(array)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getPendingSyncCalls(promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                // Also capped at 100 rows and serialized through callToMap.
                val calls = db.getPendingSyncCalls(100)
                val array = WritableNativeArray()
                for (call in calls) array.pushMap(callToMap(call))
                promise.resolve(array)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun saveOutcome(options: ReadableMap, promise: Promise) {
        moduleScope.launch {
            try {
                // If sourceCallId or outcomeId is missing or null, the catch below rejects with
                // SAVE_OUTCOME_ERROR.
                val sourceCallId = options.getString("sourceCallId") ?: throw IllegalArgumentException("sourceCallId is required")
                val outcomeId = options.getString("outcomeId") ?: throw IllegalArgumentException("outcomeId is required")
                // A null outcomeName becomes an empty string, so it never blocks the save.
                val outcomeName = options.getString("outcomeName") ?: ""
                // hasKey and isNull together turn both an absent key and an explicit null into
                // Kotlin null.
                val notes = if (options.hasKey("notes") && !options.isNull("notes")) options.getString("notes") else null
                val followUpRemindAtEpochMs = if (options.hasKey("followUpRemindAtEpochMs") && !options.isNull("followUpRemindAtEpochMs")) {
                    // The JS double is cut to whole milliseconds.
                    options.getDouble("followUpRemindAtEpochMs").toLong()
                } else null
                val followUpNotes = if (options.hasKey("followUpNotes") && !options.isNull("followUpNotes")) {
                    options.getString("followUpNotes")
                } else null

                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                val saved = db.saveOutcome(
                    sourceCallId, outcomeId, outcomeName,
                    notes, followUpRemindAtEpochMs, followUpNotes
                )
                // Only a successful save queues an immediate sync; the promise gets the boolean in
                // both cases.
                if (saved) {
                    // Trigger an immediate sync
                    SyncWorker.triggerNow(reactApplicationContext)
                }
                promise.resolve(saved)
            } catch (e: Exception) {
                promise.reject("SAVE_OUTCOME_ERROR", e.message, e)
            }
        }
    }

    /**
     * Hands the auth tokens and API base URL to SyncWorker for native sync.
     */
    @ReactMethod
    fun setAuthCredentials(accessToken: String?, refreshToken: String?, apiUrl: String?, promise: Promise) {
        try {
            // Runs on the calling thread instead of moduleScope and rejects with
            // AUTH_CREDENTIALS_ERROR if it throws.
            SyncWorker.saveAuthCredentials(reactApplicationContext, accessToken, refreshToken, apiUrl)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("AUTH_CREDENTIALS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun markSynced(sourceCallId: String, serverCallLogId: String, promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                // Resolves with whatever value markSynced returns.
                promise.resolve(db.markSynced(sourceCallId, serverCallLogId))
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun markFollowUpSynced(sourceCallId: String, promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                promise.resolve(db.markFollowUpSynced(sourceCallId))
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun markSyncFailed(sourceCallId: String, promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                promise.resolve(db.markSyncFailed(sourceCallId))
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getCounts(promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                val counts = db.getCounts()
                val map = Arguments.createMap().apply {
                    // Any count missing from the returned map is reported as 0.
                    putInt("unloggedCount", counts["unloggedCount"] ?: 0)
                    putInt("pendingSyncCount", counts["pendingSyncCount"] ?: 0)
                    putInt("totalCount", counts["totalCount"] ?: 0)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject("DB_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun acquireSyncLock(promise: Promise) {
        // Runs synchronously and resolves with the result of tryAcquireSyncLock.
        promise.resolve(SyncWorker.tryAcquireSyncLock())
    }

    @ReactMethod
    fun releaseSyncLock(promise: Promise) {
        // Resolves true every time, so JS learns whether it holds the lock only from
        // acquireSyncLock.
        SyncWorker.releaseSyncLock()
        promise.resolve(true)
    }

    @ReactMethod
    fun syncLeadCache(leadsArray: ReadableArray, promise: Promise) {
        moduleScope.launch {
            try {
                val leads = mutableListOf<CachedLead>()
                // Skips entries that are not maps or have no id; the continue inside the
                // constructor arguments leaves the loop pass before CachedLead is built. A missing
                // name or phone becomes an empty string.
                for (i in 0 until leadsArray.size()) {
                    val map = leadsArray.getMap(i) ?: continue
                    leads.add(CachedLead(
                        id = map.getString("id") ?: continue,
                        name = map.getString("name") ?: "",
                        phone = map.getString("phone") ?: "",
                        company = if (map.hasKey("company") && !map.isNull("company")) map.getString("company") else null
                    ))
                }
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                // The whole parsed list goes in one call after the loop, so a parsing exception
                // means nothing is written and the promise rejects with CACHE_ERROR.
                db.syncLeadCache(leads)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("CACHE_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getCachedLeads(promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                val leads = db.getAllCachedLeads()
                // Each lead becomes an id, name, phone and company map, with company sent as an
                // explicit null when absent.
                val array = Arguments.createArray()
                for (lead in leads) {
                    val map = Arguments.createMap()
                    map.putString("id", lead.id)
                    map.putString("name", lead.name)
                    map.putString("phone", lead.phone)
                    if (lead.company != null) map.putString("company", lead.company) else map.putNull("company")
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Exception) {
                promise.reject("CACHE_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun findLeadByPhone(rawPhone: String, promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                // The database does the phone matching on the raw input; when nothing matches, the
                // promise resolves null rather than rejecting.
                val lead = db.matchLeadByPhone(rawPhone)
                if (lead != null) {
                    val map = Arguments.createMap().apply {
                        putString("id", lead.id)
                        putString("name", lead.name)
                        putString("phone", lead.phone)
                        if (lead.company != null) putString("company", lead.company) else putNull("company")
                    }
                    promise.resolve(map)
                } else {
                    promise.resolve(null)
                }
            } catch (e: Exception) {
                promise.reject("CACHE_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun updateMatchedLead(sourceCallId: String, leadId: String, leadName: String, promise: Promise) {
        moduleScope.launch {
            try {
                val db = CapturedCallDatabase.getInstance(reactApplicationContext)
                promise.resolve(db.updateMatchedLead(sourceCallId, leadId, leadName))
            } catch (e: Exception) {
                promise.reject("UPDATE_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    fun hasContactsPermission(promise: Promise) {
        // Checked synchronously on the calling thread, with no coroutine.
        val reader = DeviceContactsReader(reactApplicationContext)
        promise.resolve(reader.hasPermission())
    }

    @ReactMethod
    fun searchDeviceContacts(query: String, promise: Promise) {
        moduleScope.launch {
            try {
                val reader = DeviceContactsReader(reactApplicationContext)
                // Only each contact's name and phone are passed on to JS, and a failed search
                // rejects with CONTACTS_ERROR.
                val results = reader.searchContacts(query)
                val array = Arguments.createArray()
                for (contact in results) {
                    val map = Arguments.createMap()
                    map.putString("name", contact.name)
                    map.putString("phone", contact.phone)
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Exception) {
                promise.reject("CONTACTS_ERROR", e.message, e)
            }
        }
    }

    // No-op listener hooks; events are emitted through RCTDeviceEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * The count is ignored.
     */
    @ReactMethod
    fun removeListeners(count: Int) {}
}

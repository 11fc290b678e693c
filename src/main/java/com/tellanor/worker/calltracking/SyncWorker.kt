/*
 * Uploads locally captured calls, then their follow-up reminders, to an HTTP API, and schedules
 * itself through WorkManager. Each run takes an in-process lock, reads up to 50 pending rows from
 * CapturedCallDatabase and posts each as JSON. It records the server id or a failure per row, then
 * posts follow-ups for rows that already have a server id. The access token, refresh token and
 * base URL are shared through one SharedPreferences file, written by saveAuthCredentials and by
 * refreshAuthToken. A 401 triggers one token refresh and a single resend. The run returns retry
 * when any post failed, so WorkManager tries again later.
 */
package com.tellanor.worker.calltracking

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Background worker that pushes pending captured calls and their follow-ups to the backend.
 *
 * Triggered by:
 *  1. PeriodicWorkRequest every 15 minutes when the device is online.
 *  2. Immediately via `triggerNow(context)`.
 *
 * Reads the auth tokens + API base URL from SharedPreferences.
 *
 * Whenever the backend returns 401 and a refresh token is stored, it refreshes the
 * access token, retries the request once and continues syncing.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Atomic lock to prevent multiple workers (e.g. periodic + triggerNow) from racing
        if (!tryAcquireSyncLock()) return Result.retry()

        // The lock is taken before this try, so the early return above never releases it. The
        // finally below releases it on every path after this, including the early returns for an
        // empty batch or a missing URL.
        try {
            val appContext = applicationContext
            val db = CapturedCallDatabase.getInstance(appContext)

            // At most 50 rows per run. When all of them succeed the run returns success, and any
            // remaining rows wait for the next scheduled or triggered run.
            val pending = db.getPendingSyncCalls(limit = 50)
            // Returning here also skips the follow-up pass, which reads the same query.
            if (pending.isEmpty()) return Result.success()

            val prefs = appContext.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)
            var authToken = prefs.getString(KEY_ACCESS_TOKEN, null)
            val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
            val apiUrl = prefs.getString(KEY_API_URL, null)?.trimEnd('/')

            // Ends with failure rather than retry, so no backoff retries are queued while no URL
            // is saved.
            if (apiUrl.isNullOrBlank()) return Result.failure()

            var anyFailure = false
            for (call in pending) {
                if (call.synced) continue

                try {
                    // 1. Create main Call Log
                    val body = JSONObject().apply {
                        put("sourceCallId", call.sourceCallId)
                        put("customerPhone", call.phoneNumber)
                        // Only "OTHER" is rewritten, to "OUTGOING". Every other direction string
                        // is sent unchanged.
                        put("direction", if (call.direction == "OTHER") "OUTGOING" else call.direction)
                        // Null or non-positive durations are sent as 0. For example, -3 and null
                        // both become 0, and 42 stays 42.
                        val secs = call.durationSeconds ?: 0
                        if (secs > 0) {
                            put("durationSeconds", secs)
                        } else {
                            put("durationSeconds", 0)
                        }
                        // Missing outcome and notes are sent as empty strings rather than left out
                        // of the JSON.
                        put("outcomeId", call.outcomeId ?: "")
                        put("notes", call.notes ?: "")

                        // A lead id takes the place of a customer name. Without one, the matched
                        // name is sent, or "Direct Customer" when there is none.
                        if (!call.matchedLeadId.isNullOrBlank()) {
                            put("leadId", call.matchedLeadId)
                        } else {
                            put("customerName", call.matchedLeadName ?: "Direct Customer")
                        }

                        put("calledAt", formatIsoUtc(call.startedAtEpochMs))
                    }

                    var response = executePost(
                        urlString = "$apiUrl/api/call-logs",
                        jsonBody = body.toString(),
                        bearerToken = authToken
                    )

                    // Auto-renew credentials check on unauthorized status
                    if (response.statusCode == 401 && !refreshToken.isNullOrBlank()) {
                        // The refresh runs again for each call that gets a 401. A successful
                        // refresh updates authToken for all later calls and follow-ups in this
                        // run. A failed refresh leaves the 401 response in place, so the row is
                        // marked failed below.
                        val newToken = refreshAuthToken(apiUrl, refreshToken, appContext)
                        if (newToken != null) {
                            authToken = newToken
                            // Retry once with the fresh bearer token
                            response = executePost(
                                urlString = "$apiUrl/api/call-logs",
                                jsonBody = body.toString(),
                                bearerToken = authToken
                            )
                        }
                    }

                    // A 2xx reply with an empty body also counts as failed, because the server id
                    // must be read from it.
                    if (response.statusCode !in 200..299 || response.body.isNullOrBlank()) {
                        db.markSyncFailed(call.sourceCallId)
                        anyFailure = true
                        continue
                    }

                    // Malformed JSON throws here and is handled by the catch below, which marks
                    // the row failed.
                    val responseJson = JSONObject(response.body)
                    val dataObj = responseJson.optJSONObject("data")
                    // Accepts {"data":{"id":...}}, {"data":{"_id":...}} or, when data is absent, a
                    // top-level id; a blank id counts as a failed sync.
                    val remoteId = dataObj?.optString("id")?.ifBlank { dataObj.optString("_id") } ?: responseJson.optString("id")
                    
                    if (!remoteId.isNullOrBlank()) {
                        db.markSynced(call.sourceCallId, remoteId)
                    } else {
                        db.markSyncFailed(call.sourceCallId)
                        anyFailure = true
                    }
                } catch (_: Exception) {
                    // Network errors thrown by executePost, such as timeouts or unreachable hosts,
                    // end up here too.
                    db.markSyncFailed(call.sourceCallId)
                    anyFailure = true
                }
            }

            // 2. Sync pending follow-ups
            val pendingForFollowUp = db.getPendingSyncCalls(limit = 50)
            // This query runs after the upload loop, so rows marked synced in this run can get
            // their follow-up in the same run.
            for (call in pendingForFollowUp) {
                if (!call.synced) continue
                // A follow-up is posted only for a row that is synced, has a server call-log id
                // and a reminder time, and has not had its follow-up sent yet.
                val serverId = call.serverCallLogId ?: continue
                val remindAt = call.followUpRemindAtEpochMs ?: continue
                if (call.followUpSynced) continue

                try {
                    val followUpBody = JSONObject().apply {
                        put("callLogId", serverId)
                        if (!call.matchedLeadId.isNullOrBlank()) {
                            put("leadId", call.matchedLeadId)
                        }
                        put("remindAt", formatIsoUtc(remindAt))
                        put("purpose", "Call outcome callback")
                        put("type", "CALL")
                        put("priority", "NORMAL")
                        if (!call.followUpNotes.isNullOrBlank()) {
                            put("notes", call.followUpNotes)
                        }
                    }

                    var response = executePost(
                        urlString = "$apiUrl/api/follow-ups",
                        jsonBody = followUpBody.toString(),
                        bearerToken = authToken
                    )

                    // Handle 401 auto-renewal credential retry
                    if (response.statusCode == 401 && !refreshToken.isNullOrBlank()) {
                        val newToken = refreshAuthToken(apiUrl, refreshToken, appContext)
                        if (newToken != null) {
                            authToken = newToken
                            response = executePost(
                                urlString = "$apiUrl/api/follow-ups",
                                jsonBody = followUpBody.toString(),
                                bearerToken = authToken
                            )
                        }
                    }

                    // A failed follow-up is not marked on the row. followUpSynced stays false, so
                    // the next run sends it again.
                    if (response.statusCode in 200..299) {
                        db.markFollowUpSynced(call.sourceCallId)
                    } else {
                        anyFailure = true
                    }
                } catch (_: Exception) {
                    anyFailure = true
                }
            }

            // Retry covers failures in both passes. Rows already marked synced are skipped on the
            // next run.
            return if (anyFailure) Result.retry() else Result.success()
        } finally {
            releaseSyncLock()
        }
    }

    /**
     * Makes an HTTP POST request using HttpURLConnection.
     */
    private fun executePost(urlString: String, jsonBody: String, bearerToken: String?): HttpResponse {
        // Both timeouts are 15 seconds. An unreachable host makes responseCode or the output
        // stream throw, and the caller catches it.
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        if (!bearerToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $bearerToken")
        }

        OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
            writer.write(jsonBody)
            writer.flush()
        }

        val statusCode = connection.responseCode
        // Error replies are read from errorStream, because HttpURLConnection throws when
        // inputStream is read on a non-2xx status. Either stream can give a null body.
        val responseBody = if (statusCode in 200..299) {
            connection.inputStream?.bufferedReader()?.use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() }
        }
        connection.disconnect()
        return HttpResponse(statusCode, responseBody)
    }

    /**
     * Requests a new access token with the refresh token and stores it.
     * Returns null if the refresh fails.
     */
    private fun refreshAuthToken(baseUrl: String, refreshToken: String?, context: Context): String? {
        // Every exception becomes null, so a failed refresh never aborts the sync loop. The caller
        // just keeps the 401 response.
        return try {
            val body = JSONObject().apply {
                put("refreshToken", refreshToken)
            }

            val response = executePost(
                urlString = "$baseUrl/api/auth/refresh",
                jsonBody = body.toString(),
                bearerToken = null
            )

            if (response.statusCode in 200..299 && !response.body.isNullOrBlank()) {
                val json = JSONObject(response.body)
                val dataObj = json.optJSONObject("data")
                val tokensObj = dataObj?.optJSONObject("tokens")
                // The new token is read only from data.tokens.accessToken. Any other response
                // shape yields null.
                val newAccessToken = tokensObj?.optString("accessToken")

                if (!newAccessToken.isNullOrBlank()) {
                    // Store the new access token for later requests
                    context.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE).edit()
                        .putString(KEY_ACCESS_TOKEN, newAccessToken)
                        .apply()
                    // Only the access token is stored. The refresh token held by the caller stays
                    // unchanged.
                    newAccessToken
                } else null
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. For example,
     * epochMs 0 gives "1970-01-01T00:00:00.000Z".
     */
    private fun formatIsoUtc(epochMs: Long): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date(epochMs))
    }

    /**
     * body is null when the connection returned no stream to read.
     */
    private data class HttpResponse(val statusCode: Int, val body: String?)

    companion object {
        private const val PREFS_AUTH = "call_tracking_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_API_URL = "api_url"

        /**
         * The flag lives in the companion object. It only excludes workers running in the same
         * process.
         */
        private val isSyncLockAcquired = java.util.concurrent.atomic.AtomicBoolean(false)

        fun tryAcquireSyncLock(): Boolean {
            // compareAndSet returns true for exactly one caller until releaseSyncLock runs. Any
            // other caller gets false and its doWork returns retry.
            return isSyncLockAcquired.compareAndSet(false, true)
        }

        fun releaseSyncLock() {
            isSyncLockAcquired.set(false)
        }

        /**
         * A null argument leaves the stored value as it is, so this method cannot clear a
         * credential. apply() writes in the background.
         */
        fun saveAuthCredentials(context: Context, accessToken: String?, refreshToken: String?, apiUrl: String?) {
            context.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE).edit().apply {
                if (accessToken != null) putString(KEY_ACCESS_TOKEN, accessToken)
                if (refreshToken != null) putString(KEY_REFRESH_TOKEN, refreshToken)
                if (apiUrl != null) putString(KEY_API_URL, apiUrl)
                apply()
            }
        }

        const val PERIODIC_WORK_NAME = "jaivexa_callflow_sync_periodic"
        const val ONE_TIME_WORK_NAME = "jaivexa_callflow_sync_now"

        /**
         * Fifteen minutes is WorkManager's minimum periodic interval. Runs wait until a network
         * connection is available.
         */
        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(
                SyncWorker::class.java,
                15L,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing schedule under this name untouched, so repeated calls do not
            // reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun triggerNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any queued or running one-time sync under this name and enqueues
            // this request. A periodic run already holding the lock still makes this one return
            // retry.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}

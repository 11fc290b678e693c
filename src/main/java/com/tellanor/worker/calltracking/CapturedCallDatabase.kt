/*
 * Keeps captured call records and a local copy of leads in one SQLite file, reached through a
 * single process-wide helper. A call is inserted once, keyed by a hash of its device call-log id
 * and start time. It later gains a matched lead and an outcome, then moves through sync flags as
 * the server confirms the call and any follow-up. The lead cache is replaced as a whole and looked
 * up by normalized phone number to attach a lead to a call. Every public method is @Synchronized
 * on the helper, so calls from different threads run one at a time.
 */
package com.tellanor.worker.calltracking

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// =============================================================================
// CapturedCallDatabase.kt — Local SQLite store for call records
// =============================================================================
//
// Two tables:
//   1. captured_calls — call records with outcome/sync tracking
//   2. lead_cache     — mirrored lead phone numbers for local matching
// =============================================================================

class CapturedCallDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME    = "jaivexa_call_tracking.db"
        private const val DATABASE_VERSION = 1

        private const val TABLE_CAPTURED_CALLS = "captured_calls"
        private const val TABLE_LEAD_CACHE     = "lead_cache"

        /**
         * Volatile so that a thread reading instance outside the lock in getInstance sees a fully
         * built helper.
         */
        @Volatile private var instance: CapturedCallDatabase? = null

        /**
         * Double-checked locking: the first read skips the lock once the helper exists, and the
         * second read inside synchronized(this) stops two racing threads from each building one.
         * The constructor passes applicationContext, so the singleton does not hold the caller's
         * Context.
         */
        fun getInstance(context: Context): CapturedCallDatabase {
            return instance ?: synchronized(this) {
                instance ?: CapturedCallDatabase(context).also {
                    instance = it
                }
            }
        }

        // Hex SHA-256 of "deviceCallLogId:dateEpochMs", truncated to 32 characters
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun generateSourceCallId(deviceCallLogId: Long, dateEpochMs: Long): String {
            // The same call-log row always gives the same id, so insertCall's CONFLICT_IGNORE
            // drops a re-import of a call already stored. For example, id 42 with start 5000
            // hashes the text "42:5000".
            val raw = "$deviceCallLogId:$dateEpochMs"
            // Each of the 32 digest bytes becomes two zero-padded hex characters, giving 64
            // characters. take(32) keeps the first 32, which is half the hash.
            return MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .take(32)
        }
    }

    /**
     * Runs only when the database file is first created. New rows default to synced 0, meaning the
     * call still needs uploading, and to followUpSynced 1, meaning no follow-up is waiting.
     * sourceCallId is the primary key that the insert, update and lookup methods all key on.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_CAPTURED_CALLS (
                sourceCallId TEXT PRIMARY KEY,
                deviceCallLogId INTEGER NOT NULL,
                phoneNumber TEXT NOT NULL,
                direction TEXT NOT NULL,
                startedAtEpochMs INTEGER NOT NULL,
                durationSeconds INTEGER,
                matchedLeadId TEXT,
                matchedLeadName TEXT,
                outcomeId TEXT,
                outcomeName TEXT,
                notes TEXT,
                synced INTEGER NOT NULL DEFAULT 0,
                syncFailureCount INTEGER NOT NULL DEFAULT 0,
                followUpRemindAtEpochMs INTEGER,
                followUpNotes TEXT,
                followUpSynced INTEGER NOT NULL DEFAULT 1,
                serverCallLogId TEXT,
                simId TEXT
            );
        """.trimIndent())

        // These indexes mirror the filters and orderings used by getUnloggedCalls,
        // getPendingSyncCalls and getCounts.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_startedAt ON $TABLE_CAPTURED_CALLS(startedAtEpochMs DESC);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_unlogged ON $TABLE_CAPTURED_CALLS(outcomeId, startedAtEpochMs DESC);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_sync ON $TABLE_CAPTURED_CALLS(synced, outcomeId);")

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_LEAD_CACHE (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                phone TEXT NOT NULL,
                company TEXT
            );
        """.trimIndent())

        // The index is not unique, so several cached leads may share one normalized phone.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_lead_phone ON $TABLE_LEAD_CACHE(phone);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // ── Captured Calls CRUD ──────────────────────────────────────────────────

    @Synchronized
    fun insertCall(call: CapturedCall): Boolean {
        // Nullable fields are written as explicit NULLs. Returns false when a row with this
        // sourceCallId already exists, because CONFLICT_IGNORE yields -1. In that case the stored
        // row, including any outcome, is left unchanged.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("sourceCallId", call.sourceCallId)
            put("deviceCallLogId", call.deviceCallLogId)
            put("phoneNumber", call.phoneNumber)
            put("direction", call.direction)
            put("startedAtEpochMs", call.startedAtEpochMs)
            if (call.durationSeconds != null) put("durationSeconds", call.durationSeconds)
            else putNull("durationSeconds")
            if (call.matchedLeadId != null) put("matchedLeadId", call.matchedLeadId)
            else putNull("matchedLeadId")
            if (call.matchedLeadName != null) put("matchedLeadName", call.matchedLeadName)
            else putNull("matchedLeadName")
            if (call.outcomeId != null) put("outcomeId", call.outcomeId)
            else putNull("outcomeId")
            if (call.outcomeName != null) put("outcomeName", call.outcomeName)
            else putNull("outcomeName")
            if (call.notes != null) put("notes", call.notes) else putNull("notes")
            // Booleans are stored as 1 or 0, and cursorToCall reads them back as true only for 1.
            put("synced", if (call.synced) 1 else 0)
            put("syncFailureCount", call.syncFailureCount)
            if (call.followUpRemindAtEpochMs != null) put("followUpRemindAtEpochMs", call.followUpRemindAtEpochMs)
            else putNull("followUpRemindAtEpochMs")
            if (call.followUpNotes != null) put("followUpNotes", call.followUpNotes) else putNull("followUpNotes")
            put("followUpSynced", if (call.followUpSynced) 1 else 0)
            if (call.serverCallLogId != null) put("serverCallLogId", call.serverCallLogId)
            else putNull("serverCallLogId")
            if (call.simId != null) put("simId", call.simId) else putNull("simId")
        }
        val result = db.insertWithOnConflict(TABLE_CAPTURED_CALLS, null, values,
            SQLiteDatabase.CONFLICT_IGNORE)
        return result != -1L
    }

    @Synchronized
    fun getMaxDeviceCallLogId(): Long {
        // MAX over an empty table returns one row holding NULL, so the isNull check makes an empty
        // table report 0.
        readableDatabase.rawQuery(
            "SELECT MAX(deviceCallLogId) FROM $TABLE_CAPTURED_CALLS", null
        ).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }
    }

    @Synchronized
    fun getBySourceCallId(sourceCallId: String): CapturedCall? {
        // sourceCallId is the primary key, so the query matches at most one row.
        readableDatabase.query(
            TABLE_CAPTURED_CALLS, null, "sourceCallId = ?",
            arrayOf(sourceCallId), null, null, null
        ).use { c ->
            return if (c.moveToFirst()) cursorToCall(c) else null
        }
    }

    @Synchronized
    fun getUnloggedCalls(limit: Int = 100): List<CapturedCall> {
        val db = readableDatabase
        val results = mutableListOf<CapturedCall>()
        // Unlogged means no outcome has been saved yet. Rows come newest first, capped by limit,
        // which is passed as the SQL LIMIT text.
        db.query(
            TABLE_CAPTURED_CALLS, null, "outcomeId IS NULL",
            null, null, null, "startedAtEpochMs DESC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) results.add(cursorToCall(c))
        }
        return results
    }

    @Synchronized
    fun getPendingSyncCalls(limit: Int = 50): List<CapturedCall> {
        val db = readableDatabase
        val results = mutableListOf<CapturedCall>()
        // Only calls with an outcome qualify, and only if the call itself is unsynced or a
        // follow-up exists that is unsynced. For example, synced 1 with a reminder and
        // followUpSynced 0 is included, while synced 1 with no reminder is excluded. Oldest rows
        // come first.
        db.query(
            TABLE_CAPTURED_CALLS, null,
            "outcomeId IS NOT NULL AND (synced = 0 OR (followUpRemindAtEpochMs IS NOT NULL AND followUpSynced = 0))",
            null, null, null, "startedAtEpochMs ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) results.add(cursorToCall(c))
        }
        return results
    }

    @Synchronized
    fun saveOutcome(
        sourceCallId: String,
        outcomeId: String,
        outcomeName: String,
        notes: String?,
        followUpRemindAtEpochMs: Long?,
        followUpNotes: String?
    ): Boolean {
        // Saving an outcome always resets synced to 0, so a call that was already uploaded
        // re-enters the pending list. With a reminder, followUpSynced is set to 0. Without one,
        // the follow-up fields are cleared and followUpSynced is set to 1, so the follow-up part
        // of the pending filter cannot match. Returns false when no row has this id.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("outcomeId", outcomeId)
            put("outcomeName", outcomeName)
            if (notes != null) put("notes", notes) else putNull("notes")
            put("synced", 0)
            if (followUpRemindAtEpochMs != null) {
                put("followUpRemindAtEpochMs", followUpRemindAtEpochMs)
                if (followUpNotes != null) put("followUpNotes", followUpNotes) else putNull("followUpNotes")
                put("followUpSynced", 0)
            } else {
                putNull("followUpRemindAtEpochMs")
                putNull("followUpNotes")
                put("followUpSynced", 1)
            }
        }
        val updated = db.update(TABLE_CAPTURED_CALLS, values, "sourceCallId = ?", arrayOf(sourceCallId))
        return updated > 0
    }

    @Synchronized
    fun updateMatchedLead(sourceCallId: String, leadId: String, leadName: String): Boolean {
        // Only the two lead columns change. The sync flags are untouched, so a lead matched after
        // upload does not queue the call again.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("matchedLeadId", leadId)
            put("matchedLeadName", leadName)
        }
        return db.update(TABLE_CAPTURED_CALLS, values, "sourceCallId = ?", arrayOf(sourceCallId)) > 0
    }

    @Synchronized
    fun markSynced(sourceCallId: String, serverCallLogId: String): Boolean {
        // followUpSynced is left as is, so a call with a pending follow-up stays in
        // getPendingSyncCalls until markFollowUpSynced is also called.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("synced", 1)
            put("serverCallLogId", serverCallLogId)
        }
        return db.update(TABLE_CAPTURED_CALLS, values, "sourceCallId = ?", arrayOf(sourceCallId)) > 0
    }

    @Synchronized
    fun markFollowUpSynced(sourceCallId: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply { put("followUpSynced", 1) }
        return db.update(TABLE_CAPTURED_CALLS, values, "sourceCallId = ?", arrayOf(sourceCallId)) > 0
    }

    @Synchronized
    fun markSyncFailed(sourceCallId: String): Boolean {
        val db = writableDatabase
        // The increment is done inside SQL, so reading and writing the counter happen in one
        // statement. The pending-sync filter does not consult syncFailureCount.
        db.execSQL("UPDATE $TABLE_CAPTURED_CALLS SET syncFailureCount = syncFailureCount + 1 WHERE sourceCallId = ?",
            arrayOf(sourceCallId))
        return true
    }

    @Synchronized
    fun getCounts(): Map<String, Int> {
        val db = readableDatabase
        // Local helper that runs a COUNT over a fixed WHERE text. pendingSyncCount uses the same
        // predicate as getPendingSyncCalls but without the limit, and "1=1" counts every row.
        fun count(where: String): Int {
            db.rawQuery("SELECT COUNT(*) FROM $TABLE_CAPTURED_CALLS WHERE $where", null).use { c ->
                return if (c.moveToFirst()) c.getInt(0) else 0
            }
        }
        return mapOf(
            "unloggedCount"    to count("outcomeId IS NULL"),
            "pendingSyncCount" to count("outcomeId IS NOT NULL AND (synced = 0 OR (followUpRemindAtEpochMs IS NOT NULL AND followUpSynced = 0))"),
            "totalCount"       to count("1=1")
        )
    }

    // ── Lead Cache CRUD ──────────────────────────────────────────────────────

    @Synchronized
    fun syncLeadCache(leads: List<CachedLead>) {
        // The delete and all inserts share one transaction. If any step throws, endTransaction
        // runs without setTransactionSuccessful, the work is rolled back and the previous cache is
        // kept. An empty list clears the cache. CONFLICT_REPLACE makes the last entry win when ids
        // repeat. Phones are stored already normalized, so matchLeadByPhone compares normalized
        // values on both sides.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_LEAD_CACHE, null, null)
            leads.forEach { lead ->
                val values = ContentValues().apply {
                    put("id", lead.id)
                    put("name", lead.name)
                    put("phone", PhoneNumberUtils.normalizeForMatch(lead.phone))
                    if (lead.company != null) put("company", lead.company) else putNull("company")
                }
                db.insertWithOnConflict(TABLE_LEAD_CACHE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun matchLeadByPhone(rawPhone: String): CachedLead? {
        // A number that normalizes to empty text is never looked up. With limit "1" and no ORDER
        // BY, only one lead is returned when several share a number, and which one is not fixed.
        val normalized = PhoneNumberUtils.normalizeForMatch(rawPhone)
        if (normalized.isEmpty()) return null
        readableDatabase.query(
            TABLE_LEAD_CACHE, null, "phone = ?",
            arrayOf(normalized), null, null, null, "1"
        ).use { c ->
            return if (c.moveToFirst()) {
                CachedLead(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    phone = c.getString(c.getColumnIndexOrThrow("phone")),
                    company = if (!c.isNull(c.getColumnIndexOrThrow("company")))
                        c.getString(c.getColumnIndexOrThrow("company")) else null
                )
            } else null
        }
    }

    @Synchronized
    fun getAllCachedLeads(): List<CachedLead> {
        val db = readableDatabase
        val results = mutableListOf<CachedLead>()
        // Leads are sorted by name, and the phone returned is the normalized form stored by
        // syncLeadCache.
        db.query(TABLE_LEAD_CACHE, null, null, null, null, null, "name ASC").use { c ->
            while (c.moveToNext()) {
                results.add(CachedLead(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    phone = c.getString(c.getColumnIndexOrThrow("phone")),
                    company = if (!c.isNull(c.getColumnIndexOrThrow("company")))
                        c.getString(c.getColumnIndexOrThrow("company")) else null
                ))
            }
        }
        return results
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun cursorToCall(c: Cursor): CapturedCall {
        // Each nullable column is checked with isNull first, because getInt and getLong return 0
        // for NULL and would hide a missing value. simId is looked up with getColumnIndex, so a
        // cursor without that column yields null instead of throwing.
        return CapturedCall(
            sourceCallId = c.getString(c.getColumnIndexOrThrow("sourceCallId")),
            deviceCallLogId = c.getLong(c.getColumnIndexOrThrow("deviceCallLogId")),
            phoneNumber = c.getString(c.getColumnIndexOrThrow("phoneNumber")),
            direction = c.getString(c.getColumnIndexOrThrow("direction")),
            startedAtEpochMs = c.getLong(c.getColumnIndexOrThrow("startedAtEpochMs")),
            durationSeconds = if (!c.isNull(c.getColumnIndexOrThrow("durationSeconds")))
                c.getInt(c.getColumnIndexOrThrow("durationSeconds")) else null,
            matchedLeadId = if (!c.isNull(c.getColumnIndexOrThrow("matchedLeadId")))
                c.getString(c.getColumnIndexOrThrow("matchedLeadId")) else null,
            matchedLeadName = if (!c.isNull(c.getColumnIndexOrThrow("matchedLeadName")))
                c.getString(c.getColumnIndexOrThrow("matchedLeadName")) else null,
            outcomeId = if (!c.isNull(c.getColumnIndexOrThrow("outcomeId")))
                c.getString(c.getColumnIndexOrThrow("outcomeId")) else null,
            outcomeName = if (!c.isNull(c.getColumnIndexOrThrow("outcomeName")))
                c.getString(c.getColumnIndexOrThrow("outcomeName")) else null,
            notes = if (!c.isNull(c.getColumnIndexOrThrow("notes")))
                c.getString(c.getColumnIndexOrThrow("notes")) else null,
            synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1,
            syncFailureCount = c.getInt(c.getColumnIndexOrThrow("syncFailureCount")),
            followUpRemindAtEpochMs = if (!c.isNull(c.getColumnIndexOrThrow("followUpRemindAtEpochMs")))
                c.getLong(c.getColumnIndexOrThrow("followUpRemindAtEpochMs")) else null,
            followUpNotes = if (!c.isNull(c.getColumnIndexOrThrow("followUpNotes")))
                c.getString(c.getColumnIndexOrThrow("followUpNotes")) else null,
            followUpSynced = c.getInt(c.getColumnIndexOrThrow("followUpSynced")) == 1,
            serverCallLogId = if (!c.isNull(c.getColumnIndexOrThrow("serverCallLogId")))
                c.getString(c.getColumnIndexOrThrow("serverCallLogId")) else null,
            simId = if (c.getColumnIndex("simId") != -1 && !c.isNull(c.getColumnIndex("simId")))
                c.getString(c.getColumnIndex("simId")) else null
        )
    }
}

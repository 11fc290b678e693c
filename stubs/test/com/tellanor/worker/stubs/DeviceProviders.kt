/*
 * Stand-ins for the device's call log and contacts providers, which don't exist on the JVM host.
 * Each keeps its rows in an in-memory SQLite table named and laid out as the columns the app reads,
 * so queries honour projection, selection, arguments and sort order, and an insert notifies the
 * observers of its URI. Tests register them with Robolectric.setupContentProvider.
 */
package com.tellanor.worker.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

open class SqliteTableProvider(private val table: String, private val columns: String) : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
    return true
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                     selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
    db.query(table, projection, selection, selectionArgs, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = db.insert(table, null, values)
    context!!.contentResolver.notifyChange(uri, null)
    return ContentUris.withAppendedId(uri, id)
  }

  /**
   * Update and delete change no rows and return 0 whatever their arguments, and getType gives
   * null. The platform call log and contacts providers instead change the matching rows and report
   * MIME types.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
  override fun getType(uri: Uri): String? = null
}

/** Authority "call_log": CallLog.Calls rows. */
class CallLogProvider : SqliteTableProvider(
  "calls", "number TEXT, type INTEGER, date INTEGER, duration INTEGER, name TEXT, subscription_id TEXT")

/** Authority "com.android.contacts": ContactsContract phone rows (display name, number). */
class ContactsProvider : SqliteTableProvider("phones", "display_name TEXT, data1 TEXT")

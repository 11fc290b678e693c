/*
 * Finds phone entries in the device contacts whose display name or number contains a search term,
 * and returns them as name/phone pairs sorted by name. Without READ_CONTACTS permission, or when
 * the term is blank, it returns an empty list and never queries.
 */
package com.tellanor.worker.calltracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

/**
 * DeviceContactsReader — searches the device's address book.
 *
 * Query failures are logged and whatever was read so far is returned.
 */
class DeviceContactsReader(private val context: Context) {

  fun hasPermission(): Boolean =
    context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

  fun searchContacts(query: String): List<DeviceContactItem> {
    val term = query.trim()
    // The term is trimmed first, so " ra " searches for "ra" and "  " returns nothing.
    if (term.isEmpty() || !hasPermission()) return emptyList()

    val phone = ContactsContract.CommonDataKinds.Phone.NUMBER
    val name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    val projection = arrayOf(name, phone)
    val selection = "$name LIKE ? OR $phone LIKE ?"
    // The same "%term%" pattern goes to both placeholders, so "ra" matches "Asha Rao" by name and
    // "2345" matches "022 2345 6789" by its stored number text. Digits are compared as they are
    // spelled, not normalized.
    val selectionArgs = arrayOf("%$term%", "%$term%")
    val sortOrder = "$name ASC"

    val contacts = mutableListOf<DeviceContactItem>()

    try {
      context.contentResolver
        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder)
        ?.use { cursor ->
          val nameIdx = cursor.getColumnIndexOrThrow(name)
          val phoneIdx = cursor.getColumnIndexOrThrow(phone)
          while (cursor.moveToNext()) {
            contacts.add(
              DeviceContactItem(
                name = cursor.getString(nameIdx) ?: "",
                phone = cursor.getString(phoneIdx) ?: ""
              )
            )
          }
        }
    } catch (e: Exception) {
      // Rows read before the failure are kept, because contacts is filled inside the try.
      e.printStackTrace()
    }

    return contacts
  }
}

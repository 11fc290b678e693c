/*
 * Checks the contacts path through the module: the permission check resolves the READ_CONTACTS
 * grant, searches return nothing until it is granted, and then match by name or number, trimmed
 * and sorted by name.
 */
package com.tellanor.worker.calltracking

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.js
import com.tellanor.worker.maps
import com.tellanor.worker.stubs.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J11: JS asks for the contacts permission and searches the device's contacts. */
@RunWith(RobolectricTestRunner::class)
class DeviceContactsTest {

  @Test
  fun permissionIsReportedAndContactsFoundByNameOrNumber() {
    val app = RuntimeEnvironment.getApplication()
    // Registers the contacts provider before rows are inserted into it.
    Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    for ((name, number) in listOf("Ravi Kumar" to "+91 98765 43210", "Asha Rao" to "022 2345 6789", "John Doe" to "555 0100")) {
      app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })
    }
    val module = callTrackingModule()
    fun search(query: String) = maps(js { module.searchDeviceContacts(query, it) }.value).map { it.getString("name") }

    assertEquals(false, js { module.hasContactsPermission(it) }.value)
    // Without the permission even a matching term returns an empty list.
    assertEquals(emptyList<String>(), search("ra"))
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    assertEquals(true, js { module.hasContactsPermission(it) }.value)

    // " ra " is trimmed and matches both names; "John Doe" does not. Results come in name order.
    assertEquals(listOf("Asha Rao", "Ravi Kumar"), search(" ra "))
    // The number is matched as stored text, so "2345" finds "022 2345 6789".
    assertEquals(listOf("Asha Rao"), search("2345"))
    assertEquals(emptyList<String>(), search("  "))
  }
}

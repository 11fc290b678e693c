/*
 * Checks the lead cache through the module. A second sync replaces the first, entries without an
 * id or that are null are skipped, and the list comes back sorted by name. Lookups by phone use
 * the last ten digits, and relinking a stored call to another lead succeeds only for a known call.
 */
package com.tellanor.worker.calltracking

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.tellanor.worker.callTrackingModule
import com.tellanor.worker.captureCalls
import com.tellanor.worker.js
import com.tellanor.worker.maps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J10: JS mirrors its leads into the cache, lists and matches them, and relinks a call. */
@RunWith(RobolectricTestRunner::class)
class LeadCacheTest {

  @Test
  fun cacheIsReplacedListedMatchedAndLinked() {
    val (call) = captureCalls(1_000)
    val module = callTrackingModule()
    // The lead "old" must be gone after the next sync, which shows that a sync replaces the cache
    // instead of adding to it.
    js { module.syncLeadCache(JavaOnlyArray.of(JavaOnlyMap.of("id", "old", "name", "Old Lead", "phone", "1111111111")), it) }

    // Five entries, of which the null and the one without an id are not cached, so three remain.
    val leads = JavaOnlyArray.of(
      JavaOnlyMap.of("id", "l-2", "name", "Zara Khan", "phone", "+1 (415) 555-0100", "company", "Acme"),
      null,
      JavaOnlyMap.of("name", "No Id", "phone", "5550000000"),
      JavaOnlyMap.of("id", "l-1", "name", "Ravi Kumar", "phone", "098765 43210"),
      JavaOnlyMap.of("id", "l-3", "name", "Meera Iyer", "phone", "022 2345 6789", "company", null))
    assertEquals(true, js { module.syncLeadCache(leads, it) }.value)

    val cached = maps(js { module.getCachedLeads(it) }.value)
    assertEquals(listOf("Meera Iyer", "Ravi Kumar", "Zara Khan"), cached.map { it.getString("name") })
    // Both a missing company and an explicit null come back as null.
    assertEquals(listOf(null, null, "Acme"), cached.map { it.getString("company") })
    assertEquals("l-1", (js { module.findLeadByPhone("+91 98765-43210", it) }.value as ReadableMap).getString("id"))
    // That number belonged only to the entry without an id, so no lead is found.
    assertEquals(null, js { module.findLeadByPhone("5550000000", it) }.value)
    // "private" has no digits, so it matches nothing.
    assertEquals(null, js { module.findLeadByPhone("private", it) }.value)

    assertEquals(true, js { module.updateMatchedLead(call.sourceCallId, "l-2", "Zara Khan", it) }.value)
    val linked = CapturedCallDatabase.getInstance(RuntimeEnvironment.getApplication()).getBySourceCallId(call.sourceCallId)!!
    assertEquals(listOf("l-2", "Zara Khan"), listOf(linked.matchedLeadId, linked.matchedLeadName))
    // An unknown sourceCallId resolves false rather than rejecting.
    assertEquals(false, js { module.updateMatchedLead("unknown", "l-2", "Zara Khan", it) }.value)
  }
}

/*
 * Pins the ten-digit normalization and the rule that numbers without digits never match.
 */
package com.tellanor.worker.calltracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumberUtilsTest {

  @Test
  fun numbersMatchOnTheirLastTenDigits() {
    assertEquals("9876543210", PhoneNumberUtils.normalizeForMatch("+91 98765-43210"))
    assertEquals("9876543210", PhoneNumberUtils.normalizeForMatch("098765 43210"))
    // Fewer than ten digits are kept whole.
    assertEquals("12345", PhoneNumberUtils.normalizeForMatch("(123) 45"))
    assertEquals("", PhoneNumberUtils.normalizeForMatch("unknown"))
    assertTrue(PhoneNumberUtils.matches("+91 98765-43210", "9876543210"))
    assertFalse(PhoneNumberUtils.matches("9876543210", "9876543211"))
    // Both sides have no digits, and empty values never match.
    assertFalse(PhoneNumberUtils.matches("private", "unknown"))
  }
}

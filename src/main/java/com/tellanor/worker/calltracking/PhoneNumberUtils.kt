/*
 * Compares phone numbers by their last ten digits, so differently formatted spellings of one
 * number count as equal.
 */
package com.tellanor.worker.calltracking

/**
 * PhoneNumberUtils — compares phone numbers however they are spelled.
 */
object PhoneNumberUtils {

  /**
   * Keeps the digits only, and of more than 10 the last 10, so that a country code or trunk
   * prefix does not matter: "+91 98765-43210" and "098765 43210" both give "9876543210".
   */
  fun normalizeForMatch(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    // Numbers of ten digits or fewer are kept whole: "(123) 45" gives "12345".
    return if (digits.length > 10) digits.takeLast(10) else digits
  }

  /** Two numbers match when they normalize to the same non-empty value. */
  fun matches(a: String, b: String): Boolean {
    val normalized = normalizeForMatch(a)
    // The emptiness check stops two numbers with no digits from matching, e.g. "private" and
    // "unknown", which both give "".
    return normalized.isNotEmpty() && normalized == normalizeForMatch(b)
  }
}

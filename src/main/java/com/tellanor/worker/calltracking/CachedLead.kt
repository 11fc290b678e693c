package com.tellanor.worker.calltracking

/**
 * CachedLead — locally cached lead used to match call log numbers.
 */

data class CachedLead(
  val id: String,
  val name: String,
  val phone: String,
  val company: String?
)

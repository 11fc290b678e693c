package com.tellanor.worker.calltracking

/** One contact from the device's own address book. */
data class DeviceContactItem(val name: String, val phone: String)

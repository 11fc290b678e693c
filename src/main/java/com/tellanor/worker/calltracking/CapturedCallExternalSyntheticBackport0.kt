package com.tellanor.worker.calltracking

// Empty placeholder class.
@Suppress("ClassName", "unused")
class CapturedCallExternalSyntheticBackport0

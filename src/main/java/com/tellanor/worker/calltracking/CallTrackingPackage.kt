/*
 * Hands React Native one native module, CallTrackingModule, for each React context it builds, and
 * no UI components.
 */
package com.tellanor.worker.calltracking

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers CallTrackingModule with React Native; it has no view managers. */
class CallTrackingPackage : ReactPackage {

  /**
   * Each call builds a new module bound to the given context, so modules are never shared between
   * contexts.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CallTrackingModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

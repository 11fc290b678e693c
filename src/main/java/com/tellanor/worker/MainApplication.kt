/*
 * Sets up the app process: a React Native host that loads the "index" JS entry with the core and
 * call-tracking packages, and a WorkManager configuration that WorkManager reads when it first
 * initialises. React Native looks up the host and packages through ReactApplication, so the tests
 * can reach CallTrackingPackage from this host.
 */
package com.tellanor.worker

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.tellanor.worker.calltracking.CallTrackingPackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), CallTrackingPackage())

        override fun getJSMainModuleName(): String = "index"

        // Developer support is off, so the host never connects to a development server.
        override fun getUseDeveloperSupport(): Boolean = false
      }

  // WorkManager initialises on first use from this configuration (SyncWorker's scheduling).
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    // Must run before any React Native class loads native code; under Robolectric, ShadowSoLoader
    // turns this call into SoLoader's test mode.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}

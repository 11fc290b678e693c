package com.tellanor.worker

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate so that views are inflated with AppTheme.
    setTheme(R.style.AppTheme)
    // Clearing FLAG_SECURE lets this window appear in screenshots, screen recordings and the
    // recents preview.
    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    // Passing null drops any saved instance state, so the activity always starts fresh instead of
    // restoring earlier view state.
    super.onCreate(null)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
  ReactActivityDelegateWrapper(
        this,
        false,
        object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled){})

  /**
  * Align the back button behavior with Android S
  * where moving root activities to background instead of finishing activities.
  * @see <a href="https://developer.android.com/reference/android/app/Activity#onBackPressed()">onBackPressed</a>
  */
  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, a root activity is moved to the background instead of being finished.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S
    // because it's doing more than [Activity.moveTaskToBack] in fact.
    super.invokeDefaultOnBackPressed()
  }

  /**
   * This must match the component name registered on the JavaScript side.
   */
  override fun getMainComponentName(): String = "main"
}

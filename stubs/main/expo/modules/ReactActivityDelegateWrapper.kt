/*
 * Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper. Expo's Android code is published
 * only as Gradle sources inside npm packages and can't be built here, so this small class takes
 * its place: it hands every call that ReactActivity makes to the delegate it wraps, and does none
 * of Expo's own work (no Expo modules, no lifecycle listeners).
 */
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("unused") private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun getReactHost(): ReactHost? = delegate.reactHost
  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onPause() = delegate.onPause()
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<out String>?, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}

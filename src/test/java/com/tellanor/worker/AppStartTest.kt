/*
 * Starts MainActivity under Robolectric through MainApplication's React Native host, prints what
 * came up, and checks the theme, the secure flag, the root component and the registered packages.
 * A second test changes SDK_INT to show that the back press behaves differently on R than on later
 * releases.
 */
package com.tellanor.worker

import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.ReactRootView
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.tellanor.worker.calltracking.CallTrackingPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** J1, J2: the app starts on its host as Android starts it, and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  /**
   * React Native classes read feature flags as they load, so the flags are set before each test.
   */
  @Before
  fun reactNativeFlags() = ReactNativeFeatureFlagsForTests.setUp()

  @Test
  fun mainActivityComesUpThroughMainApplication() {
    // setup() runs create, start and resume, so the root view and the host exist before anything
    // is read.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as MainApplication
    // The first child of the content frame is taken to be the ReactRootView; the cast fails if
    // anything else is there.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    val packages = app.reactNativeHost.reactInstanceManager.packages
    val theme = shadowOf(activity).callGetThemeResId()

    println("Application: ${app.javaClass.name}")
    println("Activity: ${activity.javaClass.name}, theme ${activity.resources.getResourceName(theme)}")
    // Prints whether FLAG_SECURE is set; the same bitmask check is asserted below.
    println("FLAG_SECURE set: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
    println("Root view: ${root.javaClass.simpleName} for component \"${root.jsModuleName}\"")
    println("Host packages: ${packages.map { it.javaClass.simpleName }}")

    assertEquals(R.style.AppTheme, theme)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    // "main" is the component name the activity renders, which is separate from the "index" JS
    // entry module the host loads.
    assertEquals("main", root.jsModuleName)
    // Passes only if MainApplication's getPackages lists CallTrackingPackage.
    assertTrue(packages.any { it is CallTrackingPackage })
  }

  @Test
  fun backFinishesOnCurrentSdkAndMovesTaskBackOnR() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // SDK_INT is rewritten by reflection after the activity has started, so only the back handling
    // sees the changed version. On R the activity stays open.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    activity.invokeDefaultOnBackPressed()
    assertFalse(activity.isFinishing)

    // On a later release the same back press finishes the activity.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)
  }
}

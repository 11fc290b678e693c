/*
 * Lets the JVM tests run the app's React Native module without native code. Shadows replace
 * SoLoader's native loading and the JNI maps and arrays with Java versions. Dynamic proxies built
 * by stand play the JS engine and the promises. callTrackingModule builds the module through
 * MainApplication's host, and the events it emits collect in jsEvents. The helpers fill the device
 * call log, capture calls through CallCaptureService, poll for work done on other threads, and
 * start a WorkManager whose constraints the test drives.
 */
package com.tellanor.worker

import android.content.ContentValues
import android.content.Context
import android.provider.CallLog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.tellanor.worker.calltracking.CallCaptureService
import com.tellanor.worker.calltracking.CallTrackingModule
import com.tellanor.worker.calltracking.CallTrackingPackage
import com.tellanor.worker.calltracking.CapturedCall
import com.tellanor.worker.calltracking.CapturedCallDatabase
import com.tellanor.worker.stubs.CallLogProvider
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

// What the host does for the app in tests: React Native's native side (native libraries, the JS
// engine and its JNI maps) can't run on a JVM, and the JS side is played by the test.

/** Native libraries can't load on the JVM: SoLoader's test mode lets React Native's classes load. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  /**
   * Robolectric calls these static replacements in place of SoLoader's own methods.
   */
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) = SoLoader.setInTestMode()
  }
}

/** React Native's JNI maps, replaced by its own Java ones. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Java-backed maps and arrays, so modules that build results through Arguments work on a JVM.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/**
 * Collects the maps the module pushes into a native array, in push order, which maps() reads back
 * through Shadow.extract.
 */
@Implements(WritableNativeArray::class)
class ShadowWritableNativeArray {
  val maps = mutableListOf<ReadableMap>()
  /**
   * The !! means a null map throws here rather than being recorded.
   */
  @Implementation fun pushMap(map: ReadableMap?) { maps.add(map!!) }
}

/** The maps in an array that the module resolved. */
fun maps(array: Any?): List<ReadableMap> = when (array) {
  is WritableNativeArray -> Shadow.extract<ShadowWritableNativeArray>(array).maps
  is ReadableArray -> (0 until array.size()).map { array.getMap(it)!! }
  else -> error("not an array: $array")
}

/** A JS call's outcome: what the promise resolved, or the code it was rejected with. */
class JsCall {
  /**
   * A count of one means the first resolve or reject releases await; later settlements only
   * overwrite the fields.
   */
  private val done = CountDownLatch(1)
  /**
   * Volatile because the module may settle the promise on its own thread while the test thread
   * waits.
   */
  @Volatile var value: Any? = null
  @Volatile var rejectCode: String? = null
  /**
   * Any method other than resolve counts as a rejection: a String first argument becomes the code,
   * anything else becomes "REJECTED".
   */
  val promise: Promise = stand(Promise::class.java) { method, args ->
    if (method.name == "resolve") value = args[0] else rejectCode = args[0] as? String ?: "REJECTED"
    // The latch is released after the field is written, so await always sees the outcome.
    done.countDown()
    null
  }

  /**
   * Fails with "promise never settled" after 20 seconds, so a module that never answers fails the
   * test instead of hanging it.
   */
  fun await(): JsCall = apply { check(done.await(20, TimeUnit.SECONDS)) { "promise never settled" } }
}

/**
 * Passes a fresh promise to the call and blocks until it settles. Tests that must act while a call
 * is pending build a JsCall themselves.
 */
fun js(call: (Promise) -> Unit): JsCall = JsCall().also { call(it.promise) }.await()

/** The events that reached JS through RCTDeviceEventEmitter. */
val jsEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

/**
 * The app's CallTrackingModule, as React Native creates it from the package that MainApplication's
 * host lists, on a React context whose instance (the JS engine) is a stand-in that records events.
 */
fun callTrackingModule(): CallTrackingModule {
  // The React context reads feature flags, so they are set before it is built.
  ReactNativeFeatureFlagsForTests.setUp()
  val app = RuntimeEnvironment.getApplication() as MainApplication
  // single() fails unless the host lists exactly one CallTrackingPackage, so the module comes from
  // the app's own registration.
  val callTracking = app.reactNativeHost.reactInstanceManager.packages.filterIsInstance<CallTrackingPackage>().single()
  // Every method called on the emitter is recorded as (first argument, second argument), i.e.
  // (event name, payload).
  val emitter = stand(RCTDeviceEventEmitter::class.java) { _, args -> jsEvents.add(args[0] as String to args[1]) }
  val context = BridgeReactContext(app)
  // getJSModule returns the recording emitter whatever JS module is asked for; every other
  // instance method returns stand's defaults.
  context.initializeWithInstance(stand(CatalystInstance::class.java) { method, _ ->
    if (method.name == "getJSModule") emitter else null
  })
  // The package returns exactly one module; single() enforces this.
  return callTracking.createNativeModules(context).single() as CallTrackingModule
}

/** An interface whose methods answer as [answer] says, else with empty values. */
fun <T> stand(type: Class<T>, answer: (java.lang.reflect.Method, Array<Any?>) -> Any? = { _, _ -> null }): T =
  type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args[0]
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> type.simpleName
      else -> answer(method, args ?: emptyArray()) ?: when {
        // Unanswered calls return false, 0, a further proxy for interface return types so chained
        // calls do not hit null, and otherwise null.
        method.returnType == Boolean::class.javaPrimitiveType -> false
        method.returnType == Int::class.javaPrimitiveType -> 0
        method.returnType.isInterface -> stand(method.returnType)
        else -> null
      }
    }
  })

/** The device's call log, as the stand-in provider that the app's resolver reaches. */
fun deviceCallLog(): CallLogProvider = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)

/**
 * Inserts through the app's resolver, so the row reaches whatever provider deviceCallLog
 * registered; call deviceCallLog first. Rows are numbered in insertion order, which the call-log
 * reader's afterId relies on.
 */
fun addCallLogRow(number: String, type: Int, dateEpochMs: Long, durationSeconds: Int = 0, cachedName: String? = null) {
  RuntimeEnvironment.getApplication().contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
    put(CallLog.Calls.NUMBER, number)
    put(CallLog.Calls.TYPE, type)
    put(CallLog.Calls.DATE, dateEpochMs)
    put(CallLog.Calls.DURATION, durationSeconds)
    put(CallLog.Calls.CACHED_NAME, cachedName)
  })
}

/** Waits for work that the app does on its own threads. */
fun waitFor(what: String, condition: () -> Boolean) {
  // Polls up to 400 times at 50 ms, about 20 seconds, before failing with the name of the awaited
  // work.
  repeat(400) { if (condition()) return; Thread.sleep(50) }
  throw AssertionError("timed out waiting for $what")
}

/** Calls captured as the service captures them, from call-log rows at these times; oldest first. */
fun captureCalls(vararg startedAt: Long): List<CapturedCall> {
  val app = RuntimeEnvironment.getApplication()
  // Registers the call-log provider before any row is inserted.
  deviceCallLog()
  // Row i gets number "+91 98765 4321i", outgoing and 60 seconds long, so the first call is "+91
  // 98765 43210".
  startedAt.forEachIndexed { i, at -> addCallLogRow("+91 98765 4321$i", CallLog.Calls.OUTGOING_TYPE, at, 60) }
  // Marks the shift active so that reconcileCalls stores the rows.
  CallCaptureService.setShiftActive(app, true)
  // A since time of 0 lets every inserted row qualify.
  CallCaptureService.reconcileCalls(app, 0)
  // The database's unlogged list is re-sorted oldest first, so index 0 is the earliest time passed
  // in.
  return CapturedCallDatabase.getInstance(app).getUnloggedCalls().sortedBy { it.startedAtEpochMs }
}

/** WorkManager with the app's configuration, its constraints driven by work-testing. */
fun testWorkManager(): WorkManager {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  // Starts from the app's own configuration, but with a synchronous executor so that work runs on
  // the calling thread; WorkManager.getInstance then returns this test instance.
  WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder(app.workManagerConfiguration).setExecutor(SynchronousExecutor()).build())
  return WorkManager.getInstance(app)
}

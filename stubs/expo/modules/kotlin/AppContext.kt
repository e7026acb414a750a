/*
 * Stand-in for the Expo modules runtime (not served here), which a React Native app hosts. It holds
 * the app's context and activity, registers modules, calls their async functions by name, hands
 * their events to a listener, and calls their lifecycle hooks when the activity pauses and resumes.
 */
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
  /** Gets each event that a module sends, with its body. */
  var onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }
  private val modules = HashMap<String, ModuleDefinition>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    currentActivity?.application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityPaused(activity: Activity) = modules.values.forEach { it.onBackground() }
      override fun onActivityResumed(activity: Activity) = modules.values.forEach { it.onForeground() }
      override fun onActivityCreated(activity: Activity, state: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.moduleName] = definition
  }

  /**
   * Calls a function in a coroutine. The result resolves with what it returns, or rejects with a
   * CodedException that carries the message of what it threw.
   */
  fun call(module: String, function: String, args: List<Any?>): Deferred<Any?> = scope.async {
    val body = modules[module]?.functions?.get(function) ?: throw CodedException("$module has no function $function")
    try {
      body(args)
    } catch (e: CodedException) {
      throw e
    } catch (e: Exception) {
      throw CodedException(e.message ?: e.toString(), e)
    }
  }
}

/*
 * Stand-in for the Expo modules runtime (not served here): the base class of a native module. The
 * runtime sets appContext when it registers the module, and hands sendEvent's events to the
 * AppContext's listener.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

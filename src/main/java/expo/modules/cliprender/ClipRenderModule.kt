/*
 * Exposes a native module that renders vertical clips one job at a time and reports progress as
 * events, alongside still-image helpers run off the main thread. Lifecycle hooks update a shared
 * foreground flag and notify whichever render job is current.
 */
package expo.modules.cliprender

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ClipRenderModule : Module() {
  /**
   * Non-null only while a render holds the lock, so lifecycle hooks reach the running job or
   * nothing.
   */
  @Volatile private var current: RenderJob? = null

  // Module-wide lock so that only one render runs at a time.
  private val rendering = Mutex()

  // Whether the activity is in the foreground, fed by the lifecycle hooks
  // below and handed to each RenderJob.
  private val front = MutableStateFlow(true)

  override fun definition() = ModuleDefinition {
    Name("ClipRender")

    Events("onRenderProgress", "onBackgroundTimeExpiring")

    OnActivityEntersBackground {
      front.value = false
      current?.note("background")
    }
    OnActivityEntersForeground {
      front.value = true
      current?.note("foreground")
    }

    AsyncFunction("renderVertical") Coroutine { source: String, target: String, options: RenderOptions ->
      val context = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()
      // A second call suspends here until the running render finishes, so calls queue rather than
      // fail.
      rendering.withLock {
        // The job counts as started in the background if the flag is false or no activity is
        // attached.
        val backgrounded = !front.value || appContext.currentActivity == null
        // Progress events carry the caller's jobId so listeners can tell jobs apart.
        val job = RenderJob(context, source, target, options, { fraction ->
          sendEvent(
            "onRenderProgress",
            mapOf("jobId" to options.jobId, "fraction" to fraction)
          )
        }, front, backgrounded)
        current = job
        // The finally block clears the job even when run throws or is cancelled, so later
        // lifecycle events never reach a finished job.
        try {
          job.run()
        } finally {
          current = null
        }
      }
    }

    AsyncFunction("exampleFrame") Coroutine { source: String, seconds: Double, target: String ->
      withContext(Dispatchers.IO) { Stills.exampleFrame(source, seconds, target) }
    }

    AsyncFunction("renderBackground") Coroutine { input: String, target: String, options: PreviewOptions ->
      withContext(Dispatchers.Default) { Stills.renderBackground(input, target, options) }
    }

    AsyncFunction("logoInfo") Coroutine { path: String ->
      withContext(Dispatchers.IO) { Stills.logoInfo(path) }
    }
  }
}

/*
 * Runs when the export coroutine is cancelled. All cleanup is posted to the handler, so it happens
 * on the export thread after any work already queued there, whichever thread reported the
 * cancellation.
 */
package expo.modules.cliprender

import android.os.Handler
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Cancellation handler of the export coroutine.
 *
 * On the export thread, stops the tick, cancels the running export and deletes the
 * partial output file.
 */
internal class ExportCancelHandler(
  private val handler: Handler,
  private val tick: ProgressTick,
  private val transformerRef: Ref.ObjectRef<Transformer?>,
  private val trace: RenderJob.Trace,
  private val partFile: File,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handler.post {
          handler.removeCallbacks(tick)
          try {
            // The ref is null if no transformer was built or the stall check cleared it. Errors
            // are swallowed so that the file is still deleted.
            transformerRef.element?.cancel()
          } catch (_: Throwable) {
          }
          trace.add("cancelled")
          // the work being abandoned is gone, so its partial bytes must not outlive it
          partFile.delete()
        }
      }
}

/*
 * Polls a running export every 250 ms on the export thread: it reports clamped progress and
 * watches the frame count for a stall. The seen and idle counters live in IntRefs held outside the
 * tick, so their values survive from one run to the next. The tick reposts itself until the
 * transformer ref is empty or a stall is found. On a stall it clears the ref, fails the
 * continuation if it is still active, and cancels the transformer.
 */
package expo.modules.cliprender

import android.os.Handler
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation

/**
 * Progress poll, run every 250 ms on the export thread.
 *
 * Each tick reports the export's progress and samples the compose effect's frame count.
 * When the count hasn't moved for 80 ticks in a row, the export fails as a stalled encoder
 * and the transformer is cancelled.
 */
internal class ProgressTick(
  private val transformerRef: Ref.ObjectRef<Transformer?>,
  private val progress: ProgressHolder,
  private val renderJob: RenderJob,
  private val compose: ClipComposeEffect,
  private val seen: Ref.IntRef,
  private val idle: Ref.IntRef,
  private val cont: CancellableContinuation<ExportResult>,
  private val handler: Handler,
) : Runnable {
    override fun run() {
        // An empty ref ends the polling, because nothing is reposted.
        val tx = transformerRef.element ?: return
        // only report progress while it is available
        if (tx.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE) {
          // The holder reports a percentage, so a reading of 37 becomes 0.37, and the result is
          // clamped to [0, 1].
          renderJob.onProgress(min(1.0, max(0.0, progress.progress / 100.0)))
        }
        val encoded = compose.frames
        // Any change in the frame count, in either direction, resets the idle streak.
        if (encoded != seen.element) {
          seen.element = encoded
          idle.element = 0
        } else if ((++idle.element) >= 80) {
          // the encoder stopped producing frames: fail the export and cancel it
          transformerRef.element = null
          if (cont.isActive) {
            cont.resumeWithException(
              RenderJob.ExportFailure(
                "the video encoder stopped answering at frame $encoded",
                null,
                true,
                null,
                !renderJob.front.value,
              )
            )
          }
          try {
            tx.cancel()
          } catch (_: Throwable) {
          }
          return
        }
        // The tick keeps rescheduling itself; onCompleted, onError and the cancel handler end the
        // chain by removing this callback.
        handler.postDelayed(this, 250L)
    }
}

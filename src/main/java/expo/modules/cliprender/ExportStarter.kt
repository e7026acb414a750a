/*
 * Builds and starts one Media3 export attempt: a decoder factory, an encoder factory and a
 * transformer whose callbacks run on the export thread's looper. The transformer is put into the
 * shared ref before it starts, so the progress tick and the cancel handler can reach it. The
 * continuation is resumed exactly once, by completion, error, a failure to start, or the tick's
 * stall check, and each path checks isActive first. The attempt level widens the fallbacks: from
 * level 1 it prefers software decoders, and from level 2 it steers away from the encoders named in
 * avoid.
 */
package expo.modules.cliprender

import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.C
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/** Builds and starts the transformer for one export attempt on the export thread. */
internal class ExportStarter(
  private val renderJob: RenderJob,
  private val bitrate: Int,
  private val thread: HandlerThread,
  private val transformerRef: Ref.ObjectRef<Transformer?>,
  private val item: EditedMediaItem,
  private val partFile: File,
  private val trace: RenderJob.Trace,
  private val handler: Handler,
  private val tick: ProgressTick,
  private val cont: CancellableContinuation<ExportResult>,
  private val level: Int,
  private val avoid: Set<String>,
) : Runnable {
    /**
     * Expected to run on the export thread, because the transformer is bound to that thread's
     * looper and Media3 requires it to be used from there.
     */
    override fun run() {
        try {
          val decoderFactory = DefaultDecoderFactory.Builder(renderJob.context)
            // try the next decoder when one fails to initialize
            .setEnableDecoderFallback(true)
            // skip decoders named in the avoid set
            .setMediaCodecSelector(object : MediaCodecSelector {
              override fun getDecoderInfos(
                mimeType: String, requiresSecureDecoder: Boolean,
                requiresTunnelingDecoder: Boolean,
              ): List<MediaCodecInfo> {
                val raw = MediaCodecUtil.getDecoderInfos(
                  mimeType, requiresSecureDecoder, requiresTunnelingDecoder
                )
                // For example, if raw lists decoders A (hardware) and B (software) and avoid holds
                // A, then allowed is [B].
                val allowed = raw.filter { it.name !in avoid }
                // from level 1 on, prefer software decoders; fall back to the allowed list,
                // then to the full list, when the preference leaves nothing
                val preferred = if (level >= 1) allowed.filterNot { it.hardwareAccelerated } else allowed
                // At level 1 with allowed = [A] and A hardware, preferred is empty and [A] is
                // returned; if avoid filtered out every decoder, raw is returned so that decoding
                // is still attempted.
                return preferred.ifEmpty { allowed.ifEmpty { raw } }
              }
            })
            .build()
          val encoderFactory = DefaultEncoderFactory.Builder(renderJob.context)
            .setRequestedVideoEncoderSettings(
              VideoEncoderSettings.Builder()
                .setBitrate(bitrate)
                // a keyframe every two seconds
                .setiFrameIntervalSeconds(2f)
                .build()
            )
            // the retries avoid whichever encoder names a failed run reported
            .setVideoEncoderSelector { mimeType ->
              val preferred = EncoderSelector.DEFAULT.selectEncoderInfos(mimeType)
              // Below level 2, or when no name has been reported, the default selection is left
              // unchanged.
              if (level < 2 || avoid.isEmpty()) return@setVideoEncoderSelector preferred
              // from level 2 on: prefer any encoder for the format that wasn't reported,
              // first among the default picks, then among all supported encoders
              val untried = preferred.filterNot { it.name in avoid }
              // This is the full list of encoders the device supports for this format, not just
              // the default picks.
              val others = EncoderUtil.getSupportedEncoders(mimeType)
                .filterNot { it.name in avoid }
              when {
                // The selector has to return an ImmutableList, so the filtered lists are copied
                // into one.
                untried.isNotEmpty() -> ImmutableList.copyOf(untried)
                others.isNotEmpty() -> ImmutableList.copyOf(others)
                else -> preferred
              }
            }
            .build()
          val transformer = Transformer.Builder(renderJob.context)
            // H.264 output
            .setVideoMimeType("video/avc")
            .setAssetLoaderFactory(
              DefaultAssetLoaderFactory(renderJob.context, decoderFactory, Clock.DEFAULT, null)
            )
            .setEncoderFactory(encoderFactory)
            // no limit on the delay between muxer samples
            .setMaxDelayBetweenMuxerSamplesMs(C.TIME_UNSET)
            .setLooper(thread.looper)
            .addListener(object : Transformer.Listener {
              // Removing the tick ends the polling; the isActive check matters because the stall
              // path or a cancellation may already have resumed the continuation, and a second
              // resume would throw.
              override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                handler.removeCallbacks(tick)
                if (cont.isActive) cont.resume(exportResult)
              }

              override fun onError(
                composition: Composition, exportResult: ExportResult,
                exportException: ExportException,
              ) {
                handler.removeCallbacks(tick)
                // The job's failureOf turns the Media3 exception into the failure the awaiting
                // coroutine receives.
                if (cont.isActive) cont.resumeWithException(renderJob.failureOf(exportException))
              }
            })
            .build()
          // The ref is set before start so that a tick or a cancellation arriving later can reach
          // this transformer.
          transformerRef.element = transformer
          transformer.start(item, partFile.absolutePath)
          trace.add("transformer started")
          // The first poll comes 250 ms after start, and each tick then reposts itself.
          handler.postDelayed(tick, 250L)
        } catch (t: Throwable) {
          // a failure to start must still resume the waiting coroutine
          if (cont.isActive) {
            // Anything thrown while building or starting ends up here, and the message includes
            // the throwable's own text, e.g. "couldn't start (boom)".
            cont.resumeWithException(
              RenderJob.ExportFailure(
                "couldn't start (${t.message})",
                t,
                false,
                null,
                !renderJob.front.value,
              )
            )
          }
        }
    }
}

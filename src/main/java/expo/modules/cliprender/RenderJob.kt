/*
 * Turns one source video into a re-encoded clip by probing its size, rate and length, decoding the
 * optional stills, and running a Media3 Transformer export with a per-frame composition effect.
 * The suspending run drives a retry loop in which each try gets a fresh composition effect and
 * line track and calls export. export owns a dedicated HandlerThread and bridges the Transformer
 * listener into the coroutine. Every step is appended to a shared Trace, and failures are
 * classified by failureOf into ExportFailure values whose retry and away flags decide whether the
 * loop tries again, waits for the app, or throws.
 */
package expo.modules.cliprender

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Renders one clip: decode -> per-frame composition on the GPU -> re-encode (Media3 Transformer).
 *
 * Flow:
 *  1. Probe the source (size / fps / duration).
 *  2. Decode the optional stills (background image, logo, watermark, second image).
 *  3. Build a chain of Media3 Effects (frame-drop -> ClipComposeEffect -> optional Presentation).
 *  4. Post a Transformer run on a background Looper; suspend until it finishes (or errors).
 *  5. The Transformer writes to a temp file in the output's folder; rename it to the destination on
 *     success.
 *
 * A failed try is retried one level further down (see the loop in [run]) until the failure is not
 * retryable or the tries run out; then it throws.
 */
internal class RenderJob(
  val context: Context,
  private val input: String,
  private val output: String,
  private val o: RenderOptions,
  val onProgress: (Double) -> Unit,
  /** Whether the app is in front. */
  val front: StateFlow<Boolean>,
  /** Noted in the trace when the job starts while the app is in the background. */
  private val startsInBackground: Boolean = false,
) {
  /** Trace of the current run; [note] writes to it. */
  @Volatile private var trace: Trace? = null

  /** Classified failure from a Transformer run: [retry] false means no retry would help. */
  class ExportFailure(
    val reason: String,
    cause: Throwable?,
    val retry: Boolean,
    val codec: String?,
    /** The app was away from the screen when the try failed. */
    val away: Boolean,
  ) : Exception(reason, cause)

  /**
   * Every render leaves a time-stamped trail in `.render-trace-<clip>.txt`: what we asked for, the
   * level each try runs at, and how it ended.
   */
  class Trace(dir: File, name: String) {
    /**
     * Hidden trace file kept beside the rendered clip, named after the output file.
     */
    private val file = File(dir, ".render-trace-$name.txt")
    /**
     * Holds the whole trail so far; every add rewrites the file with all of it, so the file always
     * reflects the latest step.
     */
    private val text = StringBuilder()

    /**
     * Synchronized because entries arrive both from the render coroutine and from the export
     * HandlerThread, for example the cancellation note.
     */
    @Synchronized fun add(step: String) {
      // Each entry is prefixed with whole seconds since the epoch.
      text.append(System.currentTimeMillis() / 1000).append(' ').append(step).append('\n')
      try {
        file.writeText(text.toString())
      } catch (_: Exception) {
        // A trace that can't be written must never fail a render.
      }
    }
  }

  /**
   * Does nothing until run has created the trace for this job.
   */
  fun note(step: String) {
    trace?.add(step)
  }

  /**
   * Runs on the IO dispatcher because probing, bitmap decoding and file work all block.
   */
  suspend fun run(): Map<String, Any> = withContext(Dispatchers.IO) {
    val started = System.currentTimeMillis()
    val inPath = Stills.pathOf(input)
    val outFile = File(Stills.pathOf(output))
    // A destination with no parent folder cannot hold the temp file or the trace, so this fails
    // before any work.
    val outDir = outFile.parentFile ?: throw RenderException("Rendering failed: no folder for the clip")

    val src = probe(inPath)
    // Any layout other than the exact string "source" takes the vertical path.
    val source = o.layout == "source"
    val vertical = !source

    // Canvas size: vertical -> the requested frame; source -> the clip's own size (rounded even for
    // the encoder).
    var w = if (vertical) o.width else src.width; w = w and 1.inv()
    var h = if (vertical) o.height else src.height; h = h and 1.inv()
    // Keeps both sides at least 2 so a zero or negative request still yields a valid frame.
    w = max(2, w); h = max(2, h)

    // The output never runs faster than the source: a requested 60 on a 30 fps clip gives 30, and
    // 0 or less means keep the source rate.
    val fps = if (o.frameRate > 0) min(o.frameRate, src.fps) else src.fps
    // Bitrate floor of 1 Mbps whatever the options ask for.
    val baseMbps = max(1.0, o.mbps)

    val crop = Geometry.cleanCrop(o.cropX, o.cropY, o.cropW, o.cropH)
    // Double exposure: empty unless enabled, known, and the layout is vertical.
    val other = if (source) "" else o.other.lowercase().let { if (it == "stream" || it == "image") it else "" }
    // A half is only honoured when mirroring is on and the second picture is the stream; any other
    // value becomes empty, meaning the whole frame.
    val mirrorHalf = if (o.mirror && other == "stream") {
      o.mirrorHalf.lowercase().let { if (it == "top" || it == "bottom") it else "" }
    } else ""

    // Decode the optional stills once; they are recycled when the job ends.
    val imagesToClose = ArrayList<Bitmap>()
    // Returns null when the feature is off or no path was given; anything decoded is recorded so
    // the finally block can recycle it.
    fun still(s: String, flag: Boolean, maxPx: Int = 3072): Bitmap? {
      if (!flag || s.isEmpty()) return null
      return Stills.decode(s, maxPx)?.also { imagesToClose.add(it) }
    }

    // The background image is only decoded on the vertical path and when the background mode is
    // "image", case-insensitively.
    val wantsBackground = vertical && o.background.equals("image", true)
    val background = still(o.backgroundImage, wantsBackground)
    val logo = still(o.logo, vertical)
    // A watermark width of zero or less means no watermark, so the image is never decoded.
    val watermark = still(o.watermark, o.watermarkW > 0)
    val otherImage = still(o.otherImage, other == "image")
    val packed = o.lineStyle.equals("packed", true)
    // The temp file lives in the destination folder so the final renameTo stays within one folder.
    val tmpFile = File(outDir, ".rendering-${outFile.name}")
    // Publishing the trace here makes note usable from this point on.
    val journal = Trace(outDir, outFile.name).also { trace = it }

    // Removing any earlier output first means a failed render never leaves a stale clip under the
    // destination name.
    outFile.delete()
    var tries = 0
    // Video codec names collected from failures; they only appear in the trace note at level 2 and
    // above.
    val failedCodecs = mutableSetOf<String>()
    var rendered: Map<String, Any>? = null
    // Kept so the final error reports the first failure rather than the last.
    var firstFailure: ExportFailure? = null

    try {
      // Level 0: the usual way. Level 1: software decoding. Level 2: additionally capped at 720p
      // (1280 on the vertical path) and without the decoders that already failed.
      // A retryable failure moves one level down; a failure while the app is off the screen waits
      // for the app to come back and retries at the same level. Every retry pauses first.
      var level = 0
      // Only the break after a successful export leaves this loop normally; every other exit
      // throws.
      tryLoop@ while (true) {
        tries++
        outDir.listFiles { f -> f.name.startsWith(tmpFile.name) }?.forEach { it.delete() }

        // Opened anew on every try because export releases it on the export thread when the try
        // ends.
        val line: LineTrack? = if (vertical) LineTrack.open(o.line, packed) else null

        // Route + the knobs as decoded.
        if (tries == 1) {
          // The full set of decoded options is written only once, on the first try.
          journal.add(
            "start ${if (vertical) "vertical" else "source"} ${w}x$h mirror=${o.mirror}" +
              (if (mirrorHalf.isEmpty()) "" else " $mirrorHalf only") +
              " bg=${o.background} picture=${if (wantsBackground) state(o.backgroundImage, background) else "-"} scale=${o.scale} blur=${o.blurAmount} dim=${o.backgroundDim} offset=${o.offsetX},${o.verticalOffset} crop=${o.cropX},${o.cropY},${o.cropW},${o.cropH} logo=${state(o.logo, logo)} wm=${state(o.watermark, watermark)} " +
              "line=${state(o.line, line)} other=${other.ifEmpty { "none" }} source=${src.width}x${src.height} fps=${src.fps}->$fps dur=${src.durationUs / 1_000_000}s",
          )
          if (startsInBackground) {
            journal.add("starting in background")
          }
        }

        // Height cap for the reduced level: 1280 on the vertical path, 720 for source layout.
        val cap = if (vertical) 1280 else 720
        // Scaling applies only from level 2 on, and only when the frame is taller than the cap.
        val scaled = level >= 2 && h > cap
        // Width keeps the aspect ratio, then rounds to even: 1080x1920 vertical with cap 1280
        // gives 1080*1280/1920 = 720, plus 1 is 721, cleared to 720, so the output is 720x1280.
        val encW = if (scaled) max(2, ((w.toLong() * cap / h).toInt() + 1) and 1.inv()) else w
        val encH = if (scaled) cap else h
        // The scaled level also halves the bitrate, so 8 Mbps becomes 4, which is 4_000_000 bits
        // per second.
        val mbps = baseMbps * (if (scaled) 0.5 else 1.0)
        val bitrate = (mbps * 1_000_000).toInt()

        // Why we're going for another round.
        if (tries > 1) {
          // Describes the level of this retry for the trace, such as "software decoding, 720x1280,
          // without" followed by the failed codec names.
          val stepNote = (if (level >= 1) "software decoding" else "the usual way") +
            (if (scaled) ", ${encW}x${encH}" else "") +
            (if (level >= 2 && failedCodecs.isNotEmpty()) ", without ${failedCodecs.joinToString(" ")}" else "")
          journal.add("try $tries: $stepNote")
        }

        // A fresh composition effect per try.
        var sinceLog = 0
        // The frame callback counts composed frames and writes a trace line every 60, giving a
        // trail of how far a hung try got.
        val composePass = ClipComposeEffect(
          paramsWith(w, h, vertical, mirrorHalf, background, crop, logo, watermark, packed, other, otherImage, line),
          TraceAdder(journal),
        ) { t ->
          sinceLog++
          if (sinceLog % 60 == 0) journal.add("frame $sinceLog t=${t.toInt()}s")
        }

        val effects = ArrayList<Effect>()
        // Frames are dropped only when the output rate is below the source rate, and always before
        // composition so dropped frames are never composed.
        if (fps < src.fps) {
          effects.add(FrameDropEffect.createSimpleFrameDropEffect(src.fps.toFloat(), fps.toFloat()))
        }
        effects.add(composePass)
        // On the scaled level, Presentation resizes the composed frame to the cap height after
        // composition.
        if (scaled) {
          effects.add(Presentation.createForHeight(cap))
        }

        try {
          val exported = export(inPath, tmpFile, effects, composePass, line, level, failedCodecs, bitrate, journal)
          // An export that completes without composing a single frame counts as a retryable
          // failure instead of delivering an empty clip.
          if (composePass.frames == 0) {
            throw ExportFailure("no video frames could be rendered", null, retry = true, codec = null, away = !front.value)
          }
          // If renameTo fails, the temp file is copied over the destination and then removed.
          if (!tmpFile.renameTo(outFile)) {
            tmpFile.copyTo(outFile, overwrite = true)
            tmpFile.delete()
          }
          val ms = System.currentTimeMillis() - started
          // Media3 MIME types map to short names; an unknown type passes through, and a missing
          // one is reported as h264.
          val codec = when (exported.videoMimeType) {
            "video/avc" -> "h264"
            "video/hevc" -> "hevc"
            else -> exported.videoMimeType ?: "h264"
          }
          journal.add("done ms=$ms frames=${composePass.frames} encoder=${exported.videoEncoderName}${if (tries > 1) " tries=$tries" else ""}")
          // Width and height report the encoded size, which differs from the canvas on the scaled
          // level.
          rendered = mapOf(
            "path" to outFile.absolutePath,
            "width" to encW,
            "height" to encH,
            "size" to outFile.length().toDouble(),
            "sourceFps" to src.fps,
            "fps" to fps,
            "frames" to composePass.frames,
            "codec" to codec,
            "layout" to if (vertical) "vertical" else "source",
            "mirror" to o.mirror,
            "mirrorHalf" to mirrorHalf,
            "ms" to ms.toDouble(),
            "tries" to tries,
          )
          break@tryLoop
        } catch (f: ExportFailure) {
          // Each failed try removes its partial output before the next one starts.
          tmpFile.delete()
          journal.add("try $tries failed${if (f.away) " off the screen" else ""}: ${f.reason}")
          // The error reported in the end is the first one.
          val first = firstFailure ?: f
          firstFailure = first
          // Gives up when the failure is not retryable, after MAX_TRIES tries, or when a
          // foreground failure has already reached level 2. Failures off the screen skip the level
          // test and are bounded only by MAX_TRIES.
          if (!f.retry || tries >= MAX_TRIES || (!f.away && level >= 2)) {
            throw RenderException(
              "Rendering failed: ${first.reason}${if (tries > 1) ", after $tries tries" else ""}",
              first.cause,
            )
          }
          if (f.away) {
            if (!front.value) journal.add("waiting for the app to come back")
            // Suspends until the app is in front again; it returns at once if it already is. The
            // level stays unchanged.
            front.first(inFront)
          } else {
            // Only a foreground failure records the codec and drops one level.
            f.codec?.let(failedCodecs::add)
            level++
          }
          // Every retry pauses, including one that has just waited for the app to come back.
          delay(RETRY_PAUSE_MS)
        }
      }
    } catch (e: Throwable) {
      // Catching Throwable also covers coroutine cancellation, so no partial temp file outlives
      // the job.
      tmpFile.delete()
      throw e
    } finally {
      // Runs on success, failure and cancellation alike, once no composition can still be using
      // the stills.
      for (b in imagesToClose) if (!b.isRecycled) b.recycle()
    }

    // Non-null here because the loop's only normal exit sets rendered just before breaking.
    rendered!!
  }

  private fun paramsWith(
    w: Int,
    h: Int,
    vertical: Boolean,
    mirrorHalf: String,
    background: Bitmap?,
    crop: RectD?,
    logo: Bitmap?,
    watermark: Bitmap?,
    packed: Boolean,
    other: String,
    otherImage: Bitmap?,
    lineTrack: LineTrack?,
  ): ComposeParams {
    // A flat background color is used only on the vertical path when no background image was
    // decoded; an unparsable color gives null.
    val bgFlat = if (vertical && background == null) parseColor(o.background) else null
    // Blur is clamped to 0..1 and scaled to 0..48, so 0.5 gives 24.
    val blur = min(1.0, max(0.0, o.blurAmount)) * 48.0
    // Dim is clamped to 0..1.
    val manualDim = min(1.0, max(0.0, o.backgroundDim))
    // logoOffset is passed as the logo size fraction, and only on the vertical path.
    val logoSizeFrac = if (vertical) o.logoOffset else 0.0
    // The watermark is placed on the canvas only on the vertical path with the frame mode exactly
    // "canvas".
    val watermarkOnCanvas = vertical && o.watermarkFrame == "canvas"
    // A line color at the brightness ceiling (white) means no tint: skip it.
    val lineColor = if (lineTrack != null && !packed) parseColor(o.lineColor)
      ?.takeIf { it[0] < 0.999f || it[1] < 0.999f || it[2] < 0.999f } else null
    val lineEdges = o.lineEdges.lowercase()
    val secondCrop = Geometry.cleanCrop(o.otherCropX, o.otherCropY, o.otherCropW, o.otherCropH)
    return ComposeParams(
      w, h, vertical, mirror = o.mirror, mirrorHalf, bgFlat, background, blur, manualDim,
      fullscreenScale = o.scale, fullscreenOffsetY = o.verticalOffset, fullscreenOffsetX = o.offsetX,
      crop, logo, logoSizeFrac, watermark, watermarkX = o.watermarkX, watermarkY = o.watermarkY,
      watermarkSizeFrac = o.watermarkW, watermarkOpacity = o.watermarkOpacity, watermarkOnCanvas,
      lineTrack, lineColor, lineEdges, other, secondCrop,
      splitFree = o.otherFree, splitScale = o.otherScale, splitOffset = o.otherOffset, otherImage,
    )
  }

  /** Names whether an optional input was loaded, absent or unreadable, for the trace. */
  private fun state(s: String, decoded: Any?): String =
    if (decoded != null) "yes" else if (s.isEmpty()) "none" else "unreadable"

  /**
   * Runs one Media3 Transformer export on its own HandlerThread and suspends until it completes,
   * fails or is cancelled.
   */
  private suspend fun export(
    inPath: String,
    tmpFile: File,
    effects: List<Effect>,
    composePass: ClipComposeEffect,
    line: LineTrack?,
    level: Int,
    failedCodecs: Set<String>,
    bitrate: Int,
    journal: Trace,
  ): ExportResult {
    // Only video effects are set; the audio effect list is empty.
    val mediaItem = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(inPath))))
      .setEffects(Effects(emptyList(), effects))
      .build()

    // Each try gets its own thread; the Transformer is built, started, polled and cancelled only
    // on this thread's looper.
    val thread = HandlerThread("ClipRender")
    thread.start()
    val handler = Handler(thread.looper)
    try {
      // Resumed by exactly one of completion, error, a stall, or a setup exception; the isActive
      // checks keep a second outcome from resuming it again.
      return suspendCancellableCoroutine { cont ->
        // Filled by ExportStarter once the Transformer is built, so the tick and the cancel
        // handler reach it.
        val transformer = Ref.ObjectRef<Transformer?>()
        // Starts at -1 so the first tick always counts as progress.
        val seen = Ref.IntRef().apply { element = -1 }
        val tick = ProgressTick(transformer, ProgressHolder(), this, composePass, seen, Ref.IntRef(), cont, handler)
        handler.post(ExportStarter(this, bitrate, thread, transformer, mediaItem, tmpFile, journal, handler, tick, cont, level, failedCodecs))
        // Cancellation is handled on the export thread, where the Transformer and tick live.
        cont.invokeOnCancellation(ExportCancelHandler(handler, tick, transformer, journal, tmpFile))
      }
    } finally {
      // Posted rather than called directly so the line track is released on the export thread;
      // quitSafely still runs messages already due, such as the cancellation cleanup.
      handler.post { line?.release(); thread.quitSafely() }
    }
  }

  /** Media3's error taxonomy: which ones another try may cure. */
  fun failureOf(raw: ExportException): ExportFailure {
    // The error code name loses its prefix, so ERROR_CODE_DECODING_FAILED becomes DECODING_FAILED.
    var reason = raw.errorCodeName.removePrefix("ERROR_CODE_")
    val ci = raw.codecInfo
    if (ci != null) {
      // With codec info, the reason names the stream, the side and the codec, such as "video
      // decoder <name>: <reason>".
      reason = "${if (ci.isVideo) "video" else "audio"} ${if (ci.isDecoder) "decoder" else "encoder"}${ci.name?.let { " $it" } ?: ""}: $reason"
    } else {
      // Without codec info, the cause or exception message is added, flattened to one line and cut
      // to 140 characters.
      val detail = (raw.cause?.message ?: raw.message ?: "").replace('\n', ' ').take(140)
      if (detail.isNotEmpty()) reason = "$reason: $detail"
    }
    // Only video codecs are recorded, since failedCodecs concerns video decoding.
    return ExportFailure(reason, raw, retry = raw.errorCode in RETRYABLE, codec = if (ci?.isVideo == true) ci.name else null, away = !front.value)
  }

  /** Reads basic stream parameters from the source file via MediaExtractor (no decode). */
  private fun probe(path: String): Source {
    val ex = MediaExtractor()
    try {
      // A source the extractor cannot open is released and reported as unreadable.
      ex.setDataSource(path)
    } catch (e: Exception) {
      ex.release()
      throw RenderException("Couldn't read the clip: ${e.message}")
    }
    try {
      // Only the first video track is examined.
      for (t in 0 until ex.trackCount) {
        val f = ex.getTrackFormat(t)
        val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
        if (!mime.startsWith("video/")) continue
        var w = f.getInteger(MediaFormat.KEY_WIDTH)
        var h = f.getInteger(MediaFormat.KEY_HEIGHT)
        val rot = if (f.containsKey(MediaFormat.KEY_ROTATION)) f.getInteger(MediaFormat.KEY_ROTATION) else 0
        // A 1920x1080 track rotated 90 degrees is reported as 1080x1920, the displayed shape.
        if (rot == 90 || rot == 270) { val tmp = w; w = h; h = tmp } // actual (displayed) orientation
        // frame-rate can be an int or a float depending on the container -> read defensively.
        val fps = try {
          if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // An integer read that throws ClassCastException falls back to a float read.
            try { f.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() } catch (_: ClassCastException) { f.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
          } else 0.0
        } catch (_: Exception) { 0.0 }.let { if (it.isFinite() && it >= 1) it.roundToInt() else 30 }
        // Duration is in microseconds, 0 when unknown; it is only used in the trace.
        val dur = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L
        if (w > 0 && h > 0) return Source(w, h, fps, dur)
        // A first video track without a usable size ends the search and leads to the "no video"
        // error.
        break
      }
    } finally {
      // The extractor is released on every path, including the early return.
      ex.release()
    }
    throw RenderException("That file has no video.")
  }

  /** Parses `#RRGGBB` (or `clear` -> black) into floats 0..1. */
  private fun parseColor(s: String): FloatArray? {
    val str = s.trim()
    // "clear" maps to black, since only RGB is returned.
    if (str.equals("clear", ignoreCase = true)) return floatArrayOf(0f, 0f, 0f)
    val hex = if (str.startsWith("#")) str.substring(1) else str
    // Only the six-digit form is accepted, so "#FFF" gives null.
    if (hex.length != 6) return null
    val v = hex.toLongOrNull(16) ?: return null
    // "#FF8000" gives 1.0, about 0.502 and 0.0.
    val r = ((v shr 16) and 0xFF) / 255f
    val g = ((v shr 8) and 0xFF) / 255f
    val b = (v and 0xFF) / 255f
    return floatArrayOf(r, g, b)
  }

  /**
   * fps is always a whole number of at least 1, already rounded by probe.
   */
  private class Source(val width: Int, val height: Int, val fps: Int, val durationUs: Long)

  private companion object {
    /**
     * Counts all tries, including waits for the app to come back.
     */
    const val MAX_TRIES = 5
    /**
     * Pause before every retry.
     */
    const val RETRY_PAUSE_MS = 800L

    /** Export error codes worth another try; anything else would fail again. */
    val RETRYABLE = setOf(
      ExportException.ERROR_CODE_UNSPECIFIED,
      ExportException.ERROR_CODE_FAILED_RUNTIME_CHECK,
      ExportException.ERROR_CODE_DECODER_INIT_FAILED,
      ExportException.ERROR_CODE_DECODING_FAILED,
      ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
      ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
      ExportException.ERROR_CODE_ENCODING_FAILED,
      ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED,
      ExportException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED,
      ExportException.ERROR_CODE_MUXING_TIMEOUT,
    )
  }
}

/*
 * Still pictures: the stills a render decodes, a clip's picture at a second, the still preview of a
 * render's blurred background, and a logo's size. Everything runs on the CPU with android.graphics.
 */
package expo.modules.cliprender

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object Stills {
  /** A `file://` URI becomes its path; any other string is already one. */
  fun pathOf(s: String): String = if (s.startsWith("file://")) Uri.parse(s).path ?: s else s

  /** The picture at s, sampled down while decoding so its longer side is at most maxPx; null if none. */
  fun decode(s: String, maxPx: Int): Bitmap? = try {
    val path = pathOf(s)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val longer = max(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while ((longer + sample - 1) / sample > maxPx) sample *= 2
    if (longer <= 0) null else BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
  } catch (_: Exception) {
    null
  }

  /** The clip's picture at that second (the closest sync frame), saved as a JPEG at target. */
  fun exampleFrame(source: String, seconds: Double, target: String): Map<String, Any> {
    val retriever = MediaMetadataRetriever()
    val frame = try {
      retriever.setDataSource(pathOf(source))
      retriever.getFrameAtTime((seconds * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
      throw RenderException("Couldn't read the clip: ${e.message}", e)
    } finally {
      retriever.release()
    }
    return save(frame ?: throw RenderException("The clip has no picture at ${seconds}s."), target)
  }

  /**
   * A still of the render's background: the crop covering width x height, flipped when mirror is
   * on, blurred on the render's scale (blurAmount 1 is 48 px on a 1080-wide canvas) and darkened.
   */
  fun renderBackground(input: String, target: String, o: PreviewOptions): Map<String, Any> {
    val w = max(1, o.width)
    val h = max(1, o.height)
    val src = decode(input, 2 * max(w, h)) ?: throw RenderException("Couldn't read the picture.")
    val crop = Geometry.cover(Geometry.cleanCrop(o.cropX, o.cropY, o.cropW, o.cropH) ?: Geometry.FULL,
      src.width, src.height, RectD(0.0, 0.0, w.toDouble(), h.toDouble()))
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    if (o.mirror) canvas.scale(-1f, 1f, w / 2f, 0f)
    val from = Rect((crop.minX * src.width).roundToInt(), (crop.minY * src.height).roundToInt(),
      (crop.maxX * src.width).roundToInt(), (crop.maxY * src.height).roundToInt())
    canvas.drawBitmap(src, from, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
    src.recycle()
    blur(out, (min(1.0, max(0.0, o.blurAmount)) * 48.0 * w / 1080.0).roundToInt())
    val dim = min(1.0, max(0.0, o.backgroundDim))
    Canvas(out).drawColor(Color.argb((dim * 255).roundToInt(), 0, 0, 0))
    return save(out, target)
  }

  /** The picture's size, read from its bounds alone. */
  fun logoInfo(path: String): Map<String, Any> {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(pathOf(path), bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw RenderException("That file isn't a picture.")
    return mapOf("width" to bounds.outWidth, "height" to bounds.outHeight)
  }

  private fun save(b: Bitmap, target: String): Map<String, Any> {
    val file = File(pathOf(target))
    file.parentFile?.mkdirs()
    file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val result = mapOf("path" to file.absolutePath, "width" to b.width, "height" to b.height)
    b.recycle()
    return result
  }

  /** Three box passes each way, each of a third of the radius: close to a Gaussian blur. */
  private fun blur(b: Bitmap, radius: Int) {
    val r = radius / 3
    if (r < 1) return
    val w = b.width
    val h = b.height
    val px = IntArray(w * h)
    val tmp = IntArray(w * h)
    b.getPixels(px, 0, w, 0, 0, w, h)
    repeat(3) {
      box(px, tmp, w, h, r, 1, w)
      box(tmp, px, h, w, r, w, 1)
    }
    b.setPixels(px, 0, w, 0, 0, w, h)
  }

  /** Averages each of `lines` lines of n pixels (step apart, lines stride apart) over 2r + 1 pixels. */
  private fun box(src: IntArray, dst: IntArray, n: Int, lines: Int, r: Int, step: Int, stride: Int) {
    val size = 2 * r + 1
    for (l in 0 until lines) {
      val base = l * stride
      fun at(i: Int) = src[base + min(n - 1, max(0, i)) * step]
      var a = 0; var red = 0; var g = 0; var bl = 0
      for (k in -r..r) {
        val c = at(k)
        a += c ushr 24; red += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; bl += c and 0xFF
      }
      for (i in 0 until n) {
        dst[base + i * step] = ((a / size) shl 24) or ((red / size) shl 16) or ((g / size) shl 8) or (bl / size)
        val out = at(i - r)
        val inc = at(i + r + 1)
        a += (inc ushr 24) - (out ushr 24)
        red += ((inc shr 16) and 0xFF) - ((out shr 16) and 0xFF)
        g += ((inc shr 8) and 0xFF) - ((out shr 8) and 0xFF)
        bl += (inc and 0xFF) - (out and 0xFF)
      }
    }
  }
}

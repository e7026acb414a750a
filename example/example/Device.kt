/*
 * The phone's part, for the example host and the tests, put on Robolectric's shadows: a clip given
 * as a .y4m file (YUV4MPEG2, 4:2:0) becomes that path's video track and its pictures, the phone
 * lists a decoder and an encoder for the clip's MIME type, and the share apps are installed.
 */
package example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Deferred
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

object Device {
  const val MIME = "video/avc"

  /** Registers the .y4m clip at path: its track for MediaExtractor, its frames for MediaMetadataRetriever. */
  fun clip(path: String) {
    val bytes = File(path).readBytes()
    val headerEnd = bytes.indexOf('\n'.code.toByte())
    val header = String(bytes, 0, headerEnd).split(' ')
    require(header[0] == "YUV4MPEG2") { "$path isn't a YUV4MPEG2 file" }
    val w = header.first { it.startsWith("W") }.substring(1).toInt()
    val h = header.first { it.startsWith("H") }.substring(1).toInt()
    val (num, den) = header.first { it.startsWith("F") }.substring(1).split(':').map { it.toDouble() }
    val fps = num / den
    val frames = ArrayList<Bitmap>()
    var at = headerEnd + 1
    val size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)
    while (at < bytes.size) {
      // Each frame starts with a FRAME line.
      while (bytes[at] != '\n'.code.toByte()) at++
      at++
      frames.add(picture(bytes, at, w, h))
      at += size
    }
    val source = DataSource.toDataSource(path)
    val format = MediaFormat.createVideoFormat(MIME, w, h)
    format.setFloat(MediaFormat.KEY_FRAME_RATE, fps.toFloat())
    format.setLong(MediaFormat.KEY_DURATION, (frames.size * 1_000_000 / fps).toLong())
    ShadowMediaExtractor.addTrack(source, format, bytes.copyOfRange(headerEnd + 1, bytes.size))
    // The shadow answers only exact times, so each frame goes in at its own.
    frames.forEachIndexed { i, b -> ShadowMediaMetadataRetriever.addFrame(source, (i * 1_000_000 / fps).toLong(), b) }
  }

  /** One 4:2:0 picture as a bitmap, BT.601. */
  private fun picture(bytes: ByteArray, at: Int, w: Int, h: Int): Bitmap {
    val cw = (w + 1) / 2
    val u = at + w * h
    val v = u + cw * ((h + 1) / 2)
    val px = IntArray(w * h) { i ->
      val x = i % w
      val y = i / w
      val c = (y / 2) * cw + x / 2
      val l = 1.164 * ((bytes[at + i].toInt() and 0xFF) - 16)
      val cb = (bytes[u + c].toInt() and 0xFF) - 128
      val cr = (bytes[v + c].toInt() and 0xFF) - 128
      fun clamp(d: Double) = d.toInt().coerceIn(0, 255)
      (0xFF shl 24) or (clamp(l + 1.596 * cr) shl 16) or (clamp(l - 0.392 * cb - 0.813 * cr) shl 8) or clamp(l + 2.017 * cb)
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
  }

  /**
   * Lists a codec for MIME. One named in broken can't be created: configuring it throws. The list
   * is cached at its first query, so this comes before any.
   */
  fun codec(name: String, encoder: Boolean, hardware: Boolean, broken: Boolean = false) {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(MediaFormat.createVideoFormat(MIME, 1920, 1080)).setIsEncoder(encoder)
      .setColorFormats(intArrayOf(0x7F420888)).build()
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hardware)
        .setIsSoftwareOnly(!hardware).setCapabilities(caps).build(),
    )
    val config = ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {
        output.put(input)
      }

      override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
        if (broken) throw IllegalStateException("$name can't be configured")
      }
    })
    if (encoder) ShadowMediaCodec.addEncoder(name, config) else ShadowMediaCodec.addDecoder(name, config)
  }

  /** Installs apps that take a share, with a check so that a share to a missing app fails. */
  fun apps(context: Context, packages: List<String>) {
    val pm = shadowOf(context.packageManager)
    for (p in packages) {
      pm.installPackage(PackageInfo().apply { packageName = p })
      val share = ComponentName(p, "$p.Share")
      pm.addActivityIfNotPresent(share)
      pm.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("*/*")
      })
    }
    shadowOf(context.applicationContext as android.app.Application).checkActivities(true)
  }

  /**
   * Idles the main looper until the call ends. Delayed messages on the export thread are due only
   * as the main looper's clock moves; it runs ten times faster than real time, so that a short
   * export still sees its 250 ms progress ticks.
   */
  fun await(result: Deferred<*>, each: () -> Unit = {}) {
    while (!result.isCompleted) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(5)
      each()
    }
  }
}

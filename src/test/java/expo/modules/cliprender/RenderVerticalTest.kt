package expo.modules.cliprender

import example.Device
import expo.modules.kotlin.modules.convert
import expo.modules.ModuleTest
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderVerticalTest : ModuleTest() {
  private val out get() = File(dir, "out.mp4")
  private val trace get() = File(dir, ".render-trace-out.mp4.txt").takeIf { it.isFile }?.readText() ?: ""

  private fun codecs(decoderBroken: Boolean = false, encoderBroken: Boolean = false) {
    Device.codec("c2.vendor.avc.decoder", encoder = false, hardware = true, broken = decoderBroken)
    Device.codec("c2.vendor.avc.encoder", encoder = true, hardware = true, broken = encoderBroken)
    Device.codec("c2.android.avc.encoder", encoder = true, hardware = false)
  }

  private fun render(options: Map<String, Any>, each: () -> Unit = {}) =
    call("ClipRender", "renderVertical", clip(300), out.path, options, each = each)

  @Test
  fun rendersTheClipVertically() {
    codecs()
    val result = render(mapOf("jobId" to "job-1", "width" to 360, "height" to 640)).getOrThrow() as Map<*, *>
    assertTrue(out.isFile)
    assertEquals(out.absolutePath, result["path"])
    assertEquals(listOf(360, 640, 30, 300, 1, "vertical"), listOf("width", "height", "fps", "frames", "tries", "layout").map { result[it] })
    assertTrue(events.isNotEmpty())
    assertTrue(events.all { it.first == "onRenderProgress" && it.second["jobId"] == "job-1" })
    assertTrue(trace, trace.contains(" start vertical 360x640 ") && trace.contains(" done ms="))
  }

  @Test
  fun aDecoderThatCantBeCreatedIsRetriedOneLevelDownThenAvoided() {
    codecs(decoderBroken = true)
    val error = render(emptyMap()).exceptionOrNull()!!
    assertEquals("Rendering failed: video decoder c2.vendor.avc.decoder: DECODER_INIT_FAILED, after 3 tries", error.message)
    assertTrue(trace, trace.contains("try 2: software decoding\n"))
    assertTrue(trace, trace.contains("try 3: software decoding, 720x1280, without c2.vendor.avc.decoder\n"))
  }

  @Test
  fun aFailureThatIsNotRetryableEndsWithTheFirstReason() {
    // The encoder that fails is avoided from level 2 on; then the output can't be written there.
    codecs(encoderBroken = true)
    File(dir, ".rendering-out.mp4/taken").mkdirs()
    val error = render(emptyMap()).exceptionOrNull()!!
    assertEquals("Rendering failed: video encoder c2.vendor.avc.encoder: ENCODER_INIT_FAILED, after 3 tries", error.message)
    assertTrue(trace, trace.contains("try 3: software decoding, 720x1280, without c2.vendor.avc.encoder\n"))
    assertTrue(trace, trace.contains("try 3 failed: MUXING_FAILED"))
  }

  @Test
  fun aFailureWhileAwayWaitsForTheAppThenRetriesAtTheSameLevel() {
    codecs(decoderBroken = true)
    controller.pause()
    render(emptyMap()) { if (trace.contains("waiting for the app to come back")) controller.resume() }
    assertTrue(trace, trace.contains("starting in background\n"))
    assertTrue(trace, trace.contains("try 1 failed off the screen: video decoder"))
    assertTrue(trace, trace.contains("foreground\n") && trace.contains("try 2: the usual way\n"))
  }

  @Test
  fun theSourceLayoutKeepsTheClipsSizeAndRateCapsAtTheSources() {
    codecs()
    val result = render(mapOf("layout" to "source", "frameRate" to 60)).getOrThrow() as Map<*, *>
    assertEquals(listOf(32, 18, 30, "source"), listOf("width", "height", "fps", "layout").map { result[it] })
  }

  @Test
  fun aFrameRateBelowTheSourcesDropsFrames() {
    codecs()
    val result = render(mapOf("frameRate" to 15)).getOrThrow() as Map<*, *>
    assertEquals(listOf(15, 150), listOf("fps", "frames").map { result[it] })
  }

  @Test
  fun colorsParseAndAWhiteLineMeansNoTint() {
    fun params(lineColor: String): ComposeParams {
      val options = convert(mapOf("lineColor" to lineColor), RenderOptions::class.java, "options") as RenderOptions
      val job = RenderJob(activity, "", "", options, {}, MutableStateFlow(true))
      // A track that decodes nothing; only whether there is one matters here.
      val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
      val line = unsafe.allocateInstance(LineTrack::class.java)
      val paramsWith = RenderJob::class.java.declaredMethods.first { it.name == "paramsWith" }.apply { isAccessible = true }
      return paramsWith.invoke(job, 1080, 1920, true, "", null, null, null, null, false, "", null, line) as ComposeParams
    }
    assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f), params("#FF8000").lineColor, 1e-6f)
    assertArrayEquals(floatArrayOf(0f, 0f, 0f), params("clear").lineColor, 0f)
    assertNull(params("#FFF").lineColor)
    assertNull(params("#ffffff").lineColor)
  }

  @Test
  fun cleanCropClipsToTheFrame() {
    assertEquals(RectD(0.5, 0.0, 0.5, 1.0), Geometry.cleanCrop(0.5, 0.0, 1.0, 1.0))
    assertEquals(RectD(0.0, 0.0, 0.5, 0.5), Geometry.cleanCrop(-0.5, -0.5, 1.0, 1.0))
    assertNull(Geometry.cleanCrop(2.0, 0.0, 1.0, 1.0))
    assertNull(Geometry.cleanCrop(0.0, 0.0, 0.0, 1.0))
  }
}

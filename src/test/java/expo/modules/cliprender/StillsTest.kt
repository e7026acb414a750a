package expo.modules.cliprender

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import expo.modules.ModuleTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StillsTest : ModuleTest() {
  private fun picture(name: String, w: Int, h: Int, format: Bitmap.CompressFormat): String {
    // White on the left half, black on the right.
    val b = Bitmap.createBitmap(IntArray(w * h) { if (it % w < w / 2) Color.WHITE else Color.BLACK }, w, h, Bitmap.Config.ARGB_8888)
    return File(dir, name).also { f -> f.outputStream().use { b.compress(format, 100, it) } }.path
  }

  @Test
  fun exampleFrameSavesTheClipsPictureAtThatSecond() {
    val source = clip(60)
    val result = call("ClipRender", "exampleFrame", source, 0.5, File(dir, "f.jpg").path).getOrThrow() as Map<*, *>
    assertEquals(listOf(32, 18), listOf(result["width"], result["height"]))
    // Frame 15 has the luma 46, which BT.601 makes the grey 35.
    val grey = Color.red(BitmapFactory.decodeFile(result["path"] as String).getPixel(16, 9))
    assertTrue("$grey", grey in 31..39)
  }

  @Test
  fun renderBackgroundBlursDarkensAndMirrors() {
    val input = picture("in.jpg", 200, 100, Bitmap.CompressFormat.JPEG)
    val options = mapOf("width" to 90, "height" to 90, "mirror" to true, "backgroundDim" to 0.5)
    val result = call("ClipRender", "renderBackground", input, File(dir, "bg.jpg").path, options).getOrThrow() as Map<*, *>
    assertEquals(listOf(90, 90), listOf(result["width"], result["height"]))
    val out = BitmapFactory.decodeFile(result["path"] as String)
    val row = (0 until 90).map { Color.red(out.getPixel(it, 45)) }
    // Mirrored, the white half is on the right; darkened by half; blurred across the edge.
    assertTrue("$row", row[5] < 10 && row[84] in 120..135)
    assertTrue("$row", row[44] in 20..110)
  }

  @Test
  fun logoInfoGivesThePicturesSize() {
    val logo = picture("logo.png", 20, 10, Bitmap.CompressFormat.PNG)
    assertEquals(mapOf("width" to 20, "height" to 10), call("ClipRender", "logoInfo", logo).getOrThrow())
  }

  @Test
  fun eachStillRejectsAFileThatIsntOne() {
    val source = clip(2)
    val text = File(dir, "text.txt").apply { writeText("not a picture") }.path
    assertEquals("The clip has no picture at 5.0s.",
      call("ClipRender", "exampleFrame", source, 5.0, File(dir, "x.jpg").path).exceptionOrNull()?.message)
    assertEquals("Couldn't read the picture.",
      call("ClipRender", "renderBackground", text, File(dir, "x.jpg").path, emptyMap<String, Any>()).exceptionOrNull()?.message)
    assertEquals("That file isn't a picture.", call("ClipRender", "logoInfo", text).exceptionOrNull()?.message)
  }
}

package expo.modules

import android.app.Activity
import example.Device
import expo.modules.cliprender.ClipRenderModule
import expo.modules.kotlin.AppContext
import expo.modules.openinapp.OpenInAppModule
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Loads both modules into an activity as the app does, and calls them as JavaScript would. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
  val controller = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity = controller.get()
  val dir: File = Files.createTempDirectory("modules").toFile()
  val events = ArrayList<Pair<String, Map<String, Any?>>>()
  private val app = AppContext(activity.applicationContext, activity).apply {
    onEvent = { name, body -> synchronized(events) { events.add(name to body) } }
    register(ClipRenderModule())
    register(OpenInAppModule())
  }

  /** The call's result, or its rejection. */
  fun call(module: String, function: String, vararg args: Any?, each: () -> Unit = {}): Result<Any?> {
    val result = app.call(module, function, args.toList())
    Device.await(result, each)
    return runBlocking { runCatching { result.await() } }
  }

  /** A 32x18 clip at 30 fps whose frame i has the luma 16 + 2i, registered with the phone. */
  fun clip(frames: Int): String {
    val file = File(dir, "clip.y4m")
    file.outputStream().buffered().use { out ->
      out.write("YUV4MPEG2 W32 H18 F30:1 Ip C420jpeg\n".toByteArray())
      repeat(frames) { i ->
        out.write("FRAME\n".toByteArray())
        out.write(ByteArray(32 * 18) { (16 + 2 * i).toByte() })
        out.write(ByteArray(2 * 16 * 9) { 128.toByte() })
      }
    }
    Device.clip(file.path)
    return file.path
  }
}

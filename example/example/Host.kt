/*
 * The example host: the app's part in loading the two modules, run in a Robolectric sandbox. It
 * creates an activity, registers ClipRenderModule and OpenInAppModule with the Expo runtime's
 * stand-in, performs one call given on the command line, and prints each event, then the result
 * or the rejection.
 *
 *   main(module, function, arguments as a JSON array)
 *   -Dhost.apps=a,b   the share apps that are installed
 *   -Dhost.away=N     starts the call with the activity in the background, back after N ms
 */
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import expo.modules.cliprender.ClipRenderModule
import expo.modules.kotlin.AppContext
import expo.modules.openinapp.OpenInAppModule
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
  require(args.size == 3) { "usage: module function '[arguments as JSON]'" }
  // The sandbox loads its own copy of each class, so the call travels as a property.
  System.setProperty("host.call", args.joinToString("\n"))
  val result = JUnitCore.runClasses(Host::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Host {
  @Test
  fun call() {
    val (module, function, json) = System.getProperty("host.call").split("\n", limit = 3)
    val args = plain(JSONArray(json)) as List<*>
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity = controller.get()
    Device.apps(activity, System.getProperty("host.apps", "").split(',').filter { it.isNotBlank() })
    Device.codec("c2.android.avc.decoder", encoder = false, hardware = false)
    Device.codec("c2.android.avc.encoder", encoder = true, hardware = false)
    val call = args.map { a ->
      when {
        a is String && a.endsWith(".y4m") && File(a).isFile -> a.also { Device.clip(it) }
        // The app keeps the clips it shares in its cache folder.
        a is String && module == "OpenInApp" && File(a).isFile ->
          File(activity.cacheDir, File(a).name).also { File(a).copyTo(it, true) }.path.also { println("in the app: $it") }
        else -> a
      }
    }
    val context = AppContext(activity.applicationContext, activity)
    context.onEvent = { name, body -> println("event $name $body") }
    context.register(ClipRenderModule())
    context.register(OpenInAppModule())
    var away = System.getProperty("host.away", "").toLongOrNull()
    if (away != null) controller.pause()
    val started = System.currentTimeMillis()
    val result = context.call(module, function, call)
    Device.await(result) {
      if (away != null && System.currentTimeMillis() - started >= away!!) {
        controller.resume()
        println("activity back in front")
        away = null
      }
    }
    val outcome = runBlocking { runCatching { result.await() } }
    outcome.exceptionOrNull()?.let {
      println("rejected: ${it.message}")
      return
    }
    println("resolved: ${outcome.getOrNull()}")
    val shared = shadowOf(activity).nextStartedActivity ?: return
    val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    println("started ${shared.action} in ${shared.`package`} with $uri (${shared.type}), which reads back ${bytes.size} bytes")
  }

  /** JSON as plain lists, maps, strings, numbers and booleans. */
  private fun plain(v: Any?): Any? = when (v) {
    is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
  }
}

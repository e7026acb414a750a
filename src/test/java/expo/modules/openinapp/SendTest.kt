package expo.modules.openinapp

import android.content.Intent
import android.net.Uri
import example.Device
import expo.modules.ModuleTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SendTest : ModuleTest() {
  @Test
  fun sendsToTheFirstInstalledAppThatTakesIt() {
    Device.apps(activity, listOf("com.b", "com.c"))
    val clip = File(activity.filesDir, "clips/a.mp4").apply { parentFile!!.mkdirs(); writeText("clip bytes") }
    assertEquals("com.b", call("OpenInApp", "send", clip.path, "video/mp4", listOf("com.a", "com.b", "com.c")).getOrThrow())
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_SEND, "com.b", "video/mp4"), listOf(intent.action, intent.`package`, intent.type))
    val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("content://com.tallelio.clipbuffermobile.openinapp/files/clips/a.mp4", uri.toString())
    assertEquals("clip bytes", activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    assertEquals(null, call("OpenInApp", "send", clip.path, "video/mp4", listOf("com.a")).getOrThrow())
  }

  @Test
  fun aPathThatIsntAFileRejects() {
    assertEquals("That clip isn't on the phone any more.",
      call("OpenInApp", "send", activity.filesDir.path, "video/mp4", listOf("com.a")).exceptionOrNull()?.message)
  }
}

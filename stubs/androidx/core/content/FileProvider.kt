/*
 * Stands in for androidx.core's FileProvider, which isn't served here. It gives a file below one of
 * the roots named in the provider's android.support.FILE_PROVIDER_PATHS meta-data a content URI,
 * content://<authority>/<root name>/<path below the root>, and serves that URI read-only to the app
 * that was granted it.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
  override fun onCreate() = true

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(context!!, uri).extension.lowercase())
      ?: "application/octet-stream"

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
    throw UnsupportedOperationException("No external updates")

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  companion object {
    @JvmStatic fun getUriForFile(context: Context, authority: String, file: File): Uri {
      val path = file.canonicalPath
      for ((name, root) in roots(context, authority)) {
        val rootPath = root.canonicalPath + "/"
        if (!path.startsWith(rootPath)) continue
        return Uri.Builder().scheme("content").authority(authority)
          .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.substring(rootPath.length), "/")).build()
      }
      throw IllegalArgumentException("Failed to find configured root that contains $path")
    }

    /** The file that a URI of this provider names, kept below its root. */
    private fun fileOf(context: Context, uri: Uri): File {
      val name = uri.pathSegments.firstOrNull()
      val root = roots(context, uri.authority!!).firstOrNull { it.first == name }?.second?.canonicalFile
        ?: throw IllegalArgumentException("Unable to find configured root for $uri")
      val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
      if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
      return file
    }

    /** The name and folder of each root that the provider's paths resource names. */
    private fun roots(context: Context, authority: String): List<Pair<String, File>> {
      val pm = context.packageManager
      val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
        ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
      val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
        ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
      val roots = ArrayList<Pair<String, File>>()
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        val base = when (parser.name) {
          "files-path" -> context.filesDir
          "cache-path" -> context.cacheDir
          else -> continue
        }
        roots.add(parser.getAttributeValue(null, "name") to File(base, parser.getAttributeValue(null, "path") ?: ""))
      }
      return roots
    }
  }
}

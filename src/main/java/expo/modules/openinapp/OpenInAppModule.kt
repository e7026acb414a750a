/*
 * Shares one local file with another app by trying a list of package names in order. The send
 * function turns the path into a File and checks that it exists. It then converts the file to a
 * content URI under the package-plus-.openinapp authority through FileProvider, and calls startIn
 * for each package until one launches. The URI travels on the intent with a read grant, so the
 * target reads it through that grant.
 */
package expo.modules.openinapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

class OpenInAppModule : Module() {
    /** Accepts a plain path or a `file:` URI. */
    private fun fileOf(path: String): File =
        if (path.startsWith("file:")) File(Uri.parse(path).path ?: "") else File(path)

    /**
     * Tries one package. Returns `false` when no such app is installed
     * or will take a share — the cue to ask the next one, not an error.
     */
    private fun startIn(
        activity: Activity,
        packageName: String,
        uri: Uri,
        mimeType: String,
    ): Boolean {
        val intent =
            Intent(Intent.ACTION_SEND).apply {
                // Pinning the package sends the intent to that app alone, so no chooser appears.
                // If the app is absent, startActivity throws ActivityNotFoundException.
                setPackage(packageName)
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // `EXTRA_STREAM` carries the URI; the clip data plus the
                // read flag grant the target permission to open it.
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            // The receiver exists but may not be started by this app.
            false
        }
    }

    override fun definition() =
        ModuleDefinition {
            Name("OpenInApp")

            AsyncFunction("send") {
                path: String,
                mimeType: String,
                packageNames: List<String>,
                ->
                val activity =
                    appContext.currentActivity
                        ?: throw Exceptions.MissingActivity()
                val file = fileOf(path)
                // isFile is false for directories as well as for missing paths, so both raise
                // NoSuchFileException.
                if (!file.isFile) {
                    throw NoSuchFileException()
                }

                // The authority is `<package>.openinapp`, built from the
                // running package name rather than hardcoded.
                val uri =
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".openinapp",
                        file,
                    )

                // Resolves to the first package that accepted the share. For example, ["a", "b"]
                // with only b installed yields "b". Packages after the first success are not
                // tried. An empty list, or a list where no package accepts, resolves to null.
                packageNames.firstOrNull { startIn(activity, it, uri, mimeType) }
            }
        }
}

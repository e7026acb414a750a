package expo.modules.openinapp

import androidx.core.content.FileProvider

/**
 * A shell class with no behaviour at all.
 *
 * `FileProvider` is the stock Android content-provider that swaps a
 * `file://` path for a `content://` URI the OS will let another app
 * read. Its own subclass lets this module register a provider of its
 * own under the `<package>.openinapp` authority.
 */
class OpenInAppFileProvider : FileProvider()

package expo.modules.cliprender

import expo.modules.kotlin.exception.CodedException

/** A rendering failure reported to JS, with an optional cause. */
class RenderException(message: String, cause: Throwable? = null) : CodedException(message, cause)

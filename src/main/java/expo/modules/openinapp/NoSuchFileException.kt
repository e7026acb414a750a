package expo.modules.openinapp

import expo.modules.kotlin.exception.CodedException

/**
 * The clip the user picked is no longer on the phone's disk.
 */
class NoSuchFileException : CodedException("That clip isn't on the phone any more.")

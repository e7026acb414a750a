/*
 * Stand-in for the Expo modules runtime (not served here): the error a module's function rejects
 * its promise with. The runtime hands the message to JavaScript.
 */
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/*
 * Stand-in for the Expo modules runtime (not served here): the errors it defines for modules.
 */
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : CodedException("The react context has been lost")

  class MissingActivity : CodedException("The current activity is no longer available")
}

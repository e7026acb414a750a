/*
 * Lets a trace be passed wherever a (String) -> Unit callback is expected.
 */
package expo.modules.cliprender

// forwards a message to the trace
internal class TraceAdder(private val trace: RenderJob.Trace) : (String) -> Unit {
  override fun invoke(message: String) = trace.add(message)
}

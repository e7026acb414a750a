/*
 * Stand-in for the Expo modules runtime (not served here): what a module's definition() declares,
 * its name, events, lifecycle hooks and async functions. Each function is kept as a call that takes
 * JavaScript-like arguments (strings, numbers, booleans, lists and maps) and converts each one to
 * the type that the function declares; a map becomes the declared Record class.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var moduleName = ""
    private set
  var onBackground: () -> Unit = {}
    private set
  var onForeground: () -> Unit = {}
    private set
  val functions = HashMap<String, suspend (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    moduleName = name
  }

  fun Events(vararg names: String) {}

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  /** A plain function runs off the main thread, on the IO dispatcher. */
  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) {
    functions[name] = { a -> withContext(Dispatchers.IO) { body(arg(a, 0), arg(a, 1), arg(a, 2)) } }
  }

  class AsyncFunctionBuilder(val definition: ModuleDefinition, val name: String) {
    inline infix fun <reified P0> Coroutine(crossinline body: suspend (P0) -> Any?) {
      definition.functions[name] = { a -> body(arg(a, 0)) }
    }

    inline infix fun <reified P0, reified P1, reified P2> Coroutine(crossinline body: suspend (P0, P1, P2) -> Any?) {
      definition.functions[name] = { a -> body(arg(a, 0), arg(a, 1), arg(a, 2)) }
    }
  }
}

inline fun <reified T> arg(args: List<Any?>, i: Int): T = convert(args.getOrNull(i), T::class.java, "argument ${i + 1}") as T

/** Converts a JavaScript-like value to the given type, or rejects the call when it doesn't fit. */
fun convert(v: Any?, type: Class<*>, what: String): Any? {
  val t = type.kotlin.javaObjectType
  return when {
    t == java.lang.String::class.java && v is String -> v
    t == java.lang.Double::class.java && v is Number -> v.toDouble()
    t == java.lang.Integer::class.java && v is Number -> v.toInt()
    t == java.lang.Boolean::class.java && v is Boolean -> v
    List::class.java.isAssignableFrom(t) && v is List<*> -> v
    Record::class.java.isAssignableFrom(t) && v is Map<*, *> -> {
      val record = t.getDeclaredConstructor().newInstance()
      for (f in t.declaredFields) {
        if (!f.isAnnotationPresent(Field::class.java) || !v.containsKey(f.name)) continue
        f.isAccessible = true
        f.set(record, convert(v[f.name], f.type, "${f.name} of $what"))
      }
      record
    }
    else -> throw CodedException("The $what can't be a ${t.simpleName}: $v")
  }
}

/*
 * Stand-in for the Expo modules runtime (not served here): a class that the runtime fills from a
 * JavaScript object, one @Field property per key. A key the object lacks keeps the default.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

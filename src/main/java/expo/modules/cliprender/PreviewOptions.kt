/*
 * Settings for one preview render, filled from a JS object; any field the object omits keeps the
 * default written here.
 */
package expo.modules.cliprender

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PreviewOptions : Record {
  @Field var cropX = 0.0
  @Field var cropY = 0.0
  @Field val cropW = 1.0
  @Field val cropH = 1.0
  @Field val width = 540
  @Field val height = 960
  @Field val blurAmount = 1.0
  @Field val backgroundDim = 0.35
  @Field var mirror = false
}

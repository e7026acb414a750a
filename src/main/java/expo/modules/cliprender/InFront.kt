package expo.modules.cliprender

/** Identity predicate on a Boolean, used in [RenderJob.run]. */
internal val inFront: suspend (Boolean) -> Boolean = { it }

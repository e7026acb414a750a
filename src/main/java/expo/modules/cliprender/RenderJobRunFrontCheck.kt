package expo.modules.cliprender

/** Identity predicate on a Boolean, used in [RenderJob.run]. */
internal val renderJobRunFrontCheck: suspend (Boolean) -> Boolean = { it }

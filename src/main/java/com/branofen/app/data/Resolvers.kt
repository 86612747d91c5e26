package com.branofen.app.data

/** Registered resolvers in priority order; the first that can resolve a URL wins. */
private val RESOLVERS: List<Resolver> = listOf(
    StrmfreeResolver(),
    TimStreamsResolver(),
    VivtopsResolver(),
)

/**
 * Null when no resolver accepts the URL; Repository.resolve then throws IOException.
 */
fun resolverFor(url: String): Resolver? =
    RESOLVERS.find { it.canResolve(url) }

// Stand-in for the IDE platform's mapConcurrent (host code): maps the items in concurrent coroutines.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <T, R> Collection<T>.mapConcurrent(transform: suspend (T) -> R): Collection<R> =
  coroutineScope { map { async { transform(it) } }.awaitAll() }

// Stand-in for the IDE platform's rd helpers (host code): each value a source fires is handled in a coroutine
// on the event thread, under the client id current when it fired, until the lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, handler: suspend (T) -> Unit) {
  val logger = Logger.getInstance("#com.intellij.openapi.rd.util")
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT + CoroutineExceptionHandler { _, e -> logger.error(e) })
  lifetime.onTermination { scope.cancel() }
  advise(lifetime) { value ->
    scope.launch(ClientId.current.asContextElement()) { handler(value) }
  }
}

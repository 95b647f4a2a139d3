// Stand-in for the IDE platform's ClientId (host code): the client on whose behalf the current thread works.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

private val currentId = ThreadLocal<ClientId?>()

data class ClientId(val value: String) {
  companion object {
    val localId: ClientId = ClientId("Host")
    val currentOrNull: ClientId? get() = currentId.get()
    val current: ClientId get() = currentOrNull ?: localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }

    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)
  }
}

fun ClientId.asContextElement(): ThreadContextElement<*> = currentId.asContextElement(this)

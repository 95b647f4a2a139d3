package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Told before and after the backend runs an operation a client asked for. */
interface BackendClientOperationListener {
  fun beforeClientOperation(session: ClientAppSession, name: String)
  fun afterClientOperation(session: ClientAppSession, name: String)

  companion object {
    @JvmField val TOPIC = Topic(BackendClientOperationListener::class.java)
  }
}

package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Holds back a client session's markup updates while a suppression is active, e.g. while its requests run. */
class BackendMarkupSuppressors {
  val globalSuppressor = Suppressor()

  class Suppressor {
    private val reasons = CopyOnWriteArrayList<String>()

    fun suppress(lifetime: Lifetime, reason: String) {
      lifetime.bracketIfAlive({ reasons.add(reason) }) { reasons.remove(reason) }
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.service()
  }
}

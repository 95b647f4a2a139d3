/*
 * Finishes project session setup in a fixed order: the listener is told the session is
 * initialized, and the solution is marked loaded only after that call returns.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

class ProjectSessionInitCoroutine(private val listener: RemoteClientSessionListener,
                                  private val lifetime: LifetimeDefinition,
                                  private val session: RemoteProjectSessionImpl,
                                  private val solution: Solution) {
  suspend fun start() {
    listener.projectSessionInitialized(lifetime, session)
    // Set last, so anything watching isLoaded sees true only after the listener call has finished
    // without throwing.
    solution.isLoaded.set(true)
  }
}

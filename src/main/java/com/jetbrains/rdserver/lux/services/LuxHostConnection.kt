package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The remote-window connection of a client [session], open for [lifetime]. The controller's connection is attached to
 * [LuxHostService], which binds the windows to it.
 */
class LuxHostConnection(val session: ClientAppSession, val lifetime: Lifetime) {
  val isControllerConnection: Boolean
    get() = session.isController

  init {
    lifetime.bracketIfAlive({ connections += this }) { connections -= this }
    // attaching binds the windows to the registered controller connection, so it is registered first and leaves if that fails
    if (isControllerConnection) runCatching { LuxHostService.getInstance().attachConnection(this) }.onFailure { connections -= this }.getOrThrow()
  }

  fun bindAdapter(lifetime: Lifetime, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter =
    LuxGraphicsAdapter(this, adapter.window, model)

  override fun toString(): String = "LuxHostConnection(${session.name})"

  companion object {
    private val connections = CopyOnWriteArrayList<LuxHostConnection>()

    fun getControllerInstance(): LuxHostConnection? = connections.firstOrNull { it.isControllerConnection }
  }
}

package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  /** Whether the debugger's windows reach the client as remote (lux) windows, as the registry says. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = Registry.`is`("rdserver.debugger.lux")
}

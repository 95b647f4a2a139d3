package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

/** What a client may do in a project (a project session service). */
class ClientPermissionManager(private val session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service<ClientPermissionManager>()
  }

  /** Only the controlling client changes the project's files. */
  fun hasFileWriteAccess(): Boolean = session.isController
}

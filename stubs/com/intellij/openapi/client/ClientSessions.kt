// Stand-in for the IDE platform's client sessions registry (host code): the connected sessions and their project sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { REMOTE }

object ClientSessionsManager {
  val appSessions: MutableList<ClientAppSession> = CopyOnWriteArrayList()

  @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    appSessions.filter { it.isRemote }.flatMap { it.projectSessions }.filter { it.project == project }
}

object ClientSessionsUtil {
  @JvmStatic fun getCurrentSession(componentManager: ComponentManager): ClientAppSession =
    ClientSessionsManager.appSessions.first { it.clientId == ClientId.current }
}

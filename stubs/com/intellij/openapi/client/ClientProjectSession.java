// Stand-in for the IDE platform's project-level client session (host code): a client's session in one project.
package com.intellij.openapi.client;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

public class ClientProjectSession extends ComponentManager {
  private final ClientAppSession appSession;
  private final Project project;

  public ClientProjectSession(ClientAppSession appSession, Project project) {
    this.appSession = appSession;
    this.project = project;
  }

  public ClientAppSession getAppSession() { return appSession; }
  public Project getProject() { return project; }
  public ClientId getClientId() { return appSession.getClientId(); }
  public boolean isController() { return appSession.isController(); }
}

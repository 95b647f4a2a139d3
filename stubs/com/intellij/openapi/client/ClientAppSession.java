// Stand-in for the IDE platform's application-level client session (host code): one connected client,
// its id and name, whether it is the owner or the controller, with its own services.
package com.intellij.openapi.client;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.components.ComponentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientAppSession extends ComponentManager {
  private final ClientId clientId;
  private final String name;
  private final boolean owner;
  private final boolean controller;
  private final List<ClientProjectSession> projectSessions = new CopyOnWriteArrayList<>();

  public ClientAppSession(ClientId clientId, String name, boolean owner, boolean controller) {
    this.clientId = clientId;
    this.name = name;
    this.owner = owner;
    this.controller = controller;
  }

  public ClientId getClientId() { return clientId; }
  public String getName() { return name; }
  public boolean isOwner() { return owner; }
  public boolean isController() { return controller; }
  public boolean isRemote() { return !clientId.equals(ClientId.Companion.getLocalId()); }
  public List<ClientProjectSession> getProjectSessions() { return projectSessions; }
}

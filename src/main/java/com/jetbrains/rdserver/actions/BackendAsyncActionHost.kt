/*
 * Serves one ClientAppSession's asynchronous action requests. MyModelListener creates a host when
 * the client's AsyncActionModel extension appears and hands each of the model's four calls to it.
 * Every request looks up its action by id, first among registered actions and then among the ids
 * the session handed out, and fails on an unknown id. Each request gets a fresh
 * SuspendingUpdateSession. Expanding walks the whole group tree to fill that session's caches, and
 * dumpUpdateSessionCaches turns those caches into the response.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

// Answers a client's action requests: a group's children, a group expanded with presentations, updated presentations
class BackendAsyncActionHost(private val session: ClientAppSession) {
  /**
   * The converter is tied to this host's session, so the ids it creates come from the same
   * DynamicActionsIdHolder that findAction reads.
   */
  private val converter = BackendActionConverter(session)

  // binds a client's action model to a host for its session
  class MyModelListener : AppExtListener<IProtocol, AsyncActionModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: IProtocol, model: AsyncActionModel) {
      // A new host is made for each created model, bound to the session the extension belongs to.
      val host = BackendAsyncActionHost(session)
      // Each handler is suspending; its first parameter is ignored and the request object is
      // passed through.
      model.getChildren.setSuspendPreserveClientId { _, request -> host.bindWithModelChildren(request) }
      model.expandGroup.setSuspendPreserveClientId { _, request -> host.bindWithModelExpandGroup(request) }
      model.rearrange.setSuspendPreserveClientId { _, request -> host.bindWithModelRearrange(request) }
      model.updateAction.setSuspendPreserveClientId { _, request -> host.bindWithModelUpdateAction(request) }
    }
  }

  suspend fun getChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> {
    // The cast throws ClassCastException when the id names a plain action rather than a group.
    val group = findAction(request.actionId) as ActionGroup
    // No update runs here, so children carry their template presentations; EmptyAction children
    // drop out through mapNotNull.
    return SuspendingUpdateSession().childrenSuspend(group).mapNotNull { converter.createModel(it, BackendActionConverter.Options(withTemplatePresentation = true)) }
  }

  suspend fun expandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse =
    expand(findAction(request.actionId) as ActionGroup)

  // the actions the client names, in its order, as one group under the client's composite id
  suspend fun rearrangeActions(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse =
    expand(CompositeIdWrapperGroup(request.groupId, request.actionIds.map(::findAction)))

  suspend fun updateAction(request: AsyncActionUpdateRequest): PresentationModel {
    val action = findAction(request.actionId)
    // The presentation is computed in a fresh update session and then converted together with the
    // action.
    return SuspendingUpdateSession().presentationSuspend(action).toModel(action)
  }

  private suspend fun expand(group: ActionGroup): AsyncActionGroupExpandResponse {
    val updateSession = SuspendingUpdateSession()
    // The caches must hold every child list and presentation before the dump, because the dump
    // reads only what is cached.
    updateSession.update(group)
    val (presentations, children, inlineActions) =
      dumpUpdateSessionCaches(updateSession, session, converter, BackendActionConverter.Options(withTemplatePresentation = false), group)
    return AsyncActionGroupExpandResponse(presentations, children, inlineActions)
  }

  // fills the session's caches with the children of the group and its subgroups and their presentations
  private suspend fun SuspendingUpdateSession.update(group: ActionGroup) {
    for (child in childrenSuspend(group)) {
      presentationSuspend(child)
      // Recursing into each nested group fills the caches for the whole tree under the starting
      // group.
      if (child is ActionGroup) update(child)
    }
  }

  /**
   * A registered id wins over a session-assigned one; an id known to neither throws
   * IllegalStateException naming that id.
   */
  private fun findAction(id: String): AnAction =
    ActionManager.getInstance().getAction(id) ?: session.service<DynamicActionsIdHolder>().getAction(id) ?: error("No action $id")
}

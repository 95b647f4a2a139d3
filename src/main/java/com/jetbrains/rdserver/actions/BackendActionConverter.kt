package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionKindModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel

// Turns backend actions into the models a client registers them by
class BackendActionConverter(private val session: ClientAppSession) {
  // withTemplatePresentation: the model carries the action's template presentation (when no updated one is sent along)
  class Options(val withTemplatePresentation: Boolean)

  // empty actions are dropped; frontend-only actions are named for the client to use its own
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    val kind = when {
      action is EmptyAction -> return null
      action is Separator -> return ActionRegistrationModel(null, ActionKindModel.Separator, null)
      (action as? ActionRemoteBehaviorSpecification)?.behavior === ActionRemoteBehavior.FrontendOnly -> ActionKindModel.Frontend
      action is ActionGroup -> ActionKindModel.Group
      else -> ActionKindModel.Action
    }
    val id = BackendActionIdProvider.getId(action, session)
             ?: (action as? ActionWithMergeId)?.mergeId
             ?: session.service<DynamicActionsIdHolder>().getOrCreateId(action)
    val presentation = if (options.withTemplatePresentation && kind != ActionKindModel.Frontend) action.templatePresentation.toModel(action) else null
    return ActionRegistrationModel(id, kind, presentation)
  }
}

package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder

object BackendActionIdProvider {
  // the id the action is registered under, else the id this session already gave it
  fun getId(action: AnAction, session: ClientAppSession): String? =
    ActionManager.getInstance().getId(action) ?: session.service<DynamicActionsIdHolder>().getId(action)
}

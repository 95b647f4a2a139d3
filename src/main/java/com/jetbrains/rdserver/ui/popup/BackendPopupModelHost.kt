package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BeUiModel
import com.jetbrains.rdserver.core.protocol

// The popups of a client session, on the session's UI model; what is nested in the host is disposed with it
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel: BeUiModel = session.protocol.getOrCreateExtension(BeUiModel::class.java) { BeUiModel() }

  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}

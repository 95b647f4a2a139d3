package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rdserver.editors.getTextControlId

object BeBackendContextProvider {
  // Where a point is for the client: in an editor the client shows, or nowhere it knows of
  fun getPointContext(session: ClientAppSession, point: RelativePoint, preferredPosition: BePopupPosition?): BePopupPositionContext? {
    val editor = (point.originalComponent as? EditorComponentImpl)?.editor ?: return null
    val controlId = editor.getTextControlId() ?: return null
    return BePopupPositionEditorContext(controlId, preferredPosition)
  }
}

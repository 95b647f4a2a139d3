// Stand-in for the IDE platform's RemoteTransferUIManager (host code): client properties that mark components
// as convertible for the client, or forbid it.
package com.intellij.ui

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

object RemoteTransferUIManager {
  private const val WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable"
  private const val FORBID_BE_CONTROLIZATION_IN_LUX = "RemoteTransferUIManager.forbidBeControlizationInLux"

  @JvmStatic fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  @JvmStatic fun isBeControlizationForbiddenInLux(component: JComponent): Boolean =
    component.getClientProperty(FORBID_BE_CONTROLIZATION_IN_LUX) == true

  @JvmStatic fun isBeControlizationForbiddenInLux(editor: EditorImpl): Boolean = isBeControlizationForbiddenInLux(editor.component)
}

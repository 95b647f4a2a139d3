// Stand-in for the IDE platform's popup factory (host code): the editor position a popup is anchored at.
package com.intellij.ui.popup

import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.Key

object PopupFactoryImpl {
  @JvmField val ANCHOR_POPUP_POSITION = Key<VisualPosition>("popup.anchor.position")
}

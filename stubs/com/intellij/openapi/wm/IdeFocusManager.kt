// Stand-in for the IDE platform's IdeFocusManager (host code): the focus owner, and focus given back to the
// active window.
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.KeyboardFocusManager

class IdeFocusManager {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  fun requestDefaultFocus(forced: Boolean) {
    val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: return
    (window.mostRecentFocusOwner ?: window).requestFocus()
  }

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
  }
}

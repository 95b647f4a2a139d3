// Stand-in for the IDE platform's UI utilities (host code): mnemonics marked with '&' in a text, and a
// window's foster parent.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Window
import javax.swing.RootPaneContainer

object UIUtil {
  private const val FOSTER_PARENT = "UIUtil.fosterParent"

  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').takeIf { it in 0 until text.length - 1 } ?: -1

  @JvmStatic fun removeMnemonic(text: String): String = getDisplayMnemonicIndex(text).let { if (it < 0) text else text.removeRange(it, it + 1) }

  @JvmStatic fun setFosterParent(window: Window, parent: Component?) {
    (window as? RootPaneContainer)?.rootPane?.putClientProperty(FOSTER_PARENT, parent)
  }
}

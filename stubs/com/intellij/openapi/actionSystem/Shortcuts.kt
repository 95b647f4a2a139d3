// Stand-in for the IDE platform's shortcut sets (host code): key strokes, and the common ones.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

interface ShortcutSet

class CustomShortcutSet(vararg val keyStrokes: KeyStroke) : ShortcutSet

object CommonShortcuts {
  @JvmField val ENTER: ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
  private val moveUp = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))
  private val moveDown = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))

  @JvmStatic fun getMoveUp(): ShortcutSet = moveUp
  @JvmStatic fun getMoveDown(): ShortcutSet = moveDown
}

interface ShortcutProvider {
  val shortcut: ShortcutSet?
}

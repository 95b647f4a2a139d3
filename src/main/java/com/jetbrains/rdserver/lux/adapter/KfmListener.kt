package com.jetbrains.rdserver.lux.adapter

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer
import javax.swing.SwingUtilities

/**
 * Tells [listener] the focus owner whenever it changes: the owner if it is in [window], otherwise null
 */
class KfmListener(
  private val keyboardFocusManager: KeyboardFocusManager,
  private val window: Window,
  private val listener: Consumer<Component?>,
) : PropertyChangeListener {
  override fun propertyChange(event: PropertyChangeEvent) {
    if (event.propertyName != "focusOwner") return
    val owner = keyboardFocusManager.focusOwner
    listener.accept(owner?.takeIf { SwingUtilities.isDescendingFrom(it, window) })
  }
}

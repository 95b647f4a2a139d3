package com.jetbrains.rdserver.lux.adapter

import java.awt.Component
import java.awt.Rectangle
import java.util.function.Consumer
import javax.swing.SwingUtilities

/**
 * Follows where text input goes in the adapter's window: the bounds of the focused component there, in window coordinates
 */
class InputLocationListener(private val adapter: LuxComponentAdapter) : Consumer<Component?> {
  var inputLocation: Rectangle? = null
    private set

  override fun accept(component: Component?) {
    inputLocation = component?.let { SwingUtilities.convertRectangle(it.parent, it.bounds, adapter.window) }
  }
}

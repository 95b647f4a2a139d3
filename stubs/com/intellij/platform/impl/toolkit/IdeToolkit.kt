// Stand-in for the IDE platform's toolkit for remote windows (host code): the graphics environment, focus
// delivery and the component under the mouse, taken from the local AWT.
package com.intellij.platform.impl.toolkit

import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import javax.swing.SwingUtilities

class IdeGraphicsEnvironment {
  fun findGraphicsConfigurationFor(bounds: Rectangle): GraphicsConfiguration? =
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }.firstOrNull { it.bounds.intersects(bounds) }

  companion object {
    private val instance = IdeGraphicsEnvironment()
    @JvmStatic fun getInstance(): IdeGraphicsEnvironment = instance
  }
}

object IdeKeyboardFocusManagerPeer {
  /**
   * Dispatches both events at once and always returns true, unlike AWT's own focus peer, which
   * posts them to the event queue.
   */
  @JvmStatic
  fun deliverFocus(opposite: Component?, lightweightChild: Component, window: Window, temporary: Boolean,
                   focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean {
    opposite?.dispatchEvent(FocusEvent(opposite, FocusEvent.FOCUS_LOST, temporary, lightweightChild, cause))
    lightweightChild.dispatchEvent(FocusEvent(lightweightChild, FocusEvent.FOCUS_GAINED, temporary, opposite, cause))
    return true
  }
}

object IdeMouseInfoPeer {
  @JvmStatic
  fun getComponentUnderCursor(): Component? {
    val point = MouseInfo.getPointerInfo()?.location ?: return null
    val window = Window.getWindows().lastOrNull { it.isShowing && it.bounds.contains(point) } ?: return null
    return SwingUtilities.getDeepestComponentAt(window, point.x - window.x, point.y - window.y)
  }
}

/*
 * Each client event is mapped to an AWT event id, a target component and that component's
 * coordinates, then dispatched through the IDE event queue. A mouse event goes to the component of
 * the press it continues, otherwise to the deepest component under the point, otherwise to the
 * window itself. A key event goes to the focus owner if that lies inside the window, and to the
 * window otherwise. The event returned is what a later call can pass as the pressed event of a
 * drag.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Turns a client's input events into AWT events of the window they were made in, and dispatches them
 */
object UnattendedHostEventHelper {
  /**
   * Dispatches [event] of [session]'s client in [window] and returns the AWT event it became.
   * A drag goes to the component of [pressedEvent], the press it continues.
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, event: LxEvent, window: Window, pressedEvent: MouseEvent?): AWTEvent? {
    val awtEvent = when (event) {
      is LxMouseEvent -> toMouseEvent(event, window, pressedEvent)
      is LxKeyEvent -> toKeyEvent(event, window)
    }
    IdeEventQueue.getInstance().dispatchEvent(awtEvent)
    return awtEvent
  }

  private fun toMouseEvent(event: LxMouseEvent, window: Window, pressedEvent: MouseEvent?): MouseEvent {
    val id = when (event.type) {
      LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
      LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
      LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
      LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
      LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
    }
    // The press's component wins even after the pointer has left it, so a drag keeps going to the
    // component it started on. getDeepestComponentAt returns null for a point outside the window,
    // and then the window is the target.
    val target: Component = pressedEvent?.component
                            ?: SwingUtilities.getDeepestComponentAt(window, event.x, event.y)
                            ?: window
    // Client coordinates are relative to the window. For example, window point (100, 40) with the
    // target at (80, 30) in the window becomes (20, 10).
    val point = SwingUtilities.convertPoint(window, event.x, event.y, target)
    // The time is the host's clock at conversion, not the client's, and the event is never marked
    // as a popup trigger.
    return MouseEvent(target, id, System.currentTimeMillis(), event.modifiers, point.x, point.y, event.clickCount, false, event.button)
  }

  private fun toKeyEvent(event: LxKeyEvent, window: Window): KeyEvent {
    val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    // A focus owner in another window is ignored, so keys never leave the window the client typed
    // in.
    val target = focusOwner?.takeIf { SwingUtilities.isDescendingFrom(it, window) } ?: window
    val (id, keyCode) = when (event.type) {
      LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED to event.keyCode
      LxKeyEventType.Released -> KeyEvent.KEY_RELEASED to event.keyCode
      // AWT rejects a KEY_TYPED event whose key code is not VK_UNDEFINED, so only pressed and
      // released events keep the client's key code.
      LxKeyEventType.Typed -> KeyEvent.KEY_TYPED to KeyEvent.VK_UNDEFINED
    }
    return KeyEvent(target, id, System.currentTimeMillis(), event.modifiers, keyCode, event.keyChar)
  }
}

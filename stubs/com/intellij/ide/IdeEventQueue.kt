// Stand-in for the IDE platform's event queue (host code): an event is dispatched to the component it comes from.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.Component

class IdeEventQueue private constructor() {
  fun dispatchEvent(e: AWTEvent) = (e.source as Component).dispatchEvent(e)

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance(): IdeEventQueue = instance
  }
}

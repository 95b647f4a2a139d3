// Stand-in for the IDE platform's position tracker (host code): where a client (a popup) is placed, relative to a component.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

abstract class PositionTracker<T>(val component: JComponent?) {
  abstract fun recalculateLocation(client: T): RelativePoint?

  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.originalComponent) {
    override fun recalculateLocation(client: T): RelativePoint? = point
  }

  interface Client<T> {
    fun revalidate(tracker: PositionTracker<T>)
  }
}

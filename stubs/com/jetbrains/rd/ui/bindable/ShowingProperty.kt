// Stand-in for the rd UI's showingProperty (host code): whether a component is showing, updated as it changes.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.event.HierarchyEvent

fun Component.showingProperty(): IPropertyView<Boolean> {
  val showing = Property(isShowing)
  addHierarchyListener { e ->
    if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) showing.value = isShowing
  }
  return showing
}

// Stand-in for the rd protocol's generated UI-automation models (host code): the base of remote controls and their layout.
package com.jetbrains.ide.model.uiautomation

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

open class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val margin = Property<BeMargin?>(null)
  val border = Property<BeBorder?>(null)
  val preferredSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)

  // The controls held by this one, for walking the model tree
  open val nested: List<BeControl> get() = emptyList()
}

enum class ControlVisibility { Visible, Hidden }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
data class BeSize(val width: Int, val height: Int)

open class BeBorder
class BeEmptyBorder : BeBorder()
data class BeTitledBorder(val title: String, val indent: Int, val margin: BeMargin) : BeBorder()

class BeGrid(val rows: List<BeControl>) : BeControl() {
  override val nested get() = rows
}

// A control with behaviour added on the client: shortcuts pressed in it and double clicks fire their signals
class BeBehaviorControl(val control: BeControl) : BeControl() {
  val shortcuts = LinkedHashMap<ShortcutSet, Signal<Unit>>()
  val doubleClick = Signal<Unit>()
  override val nested get() = listOf(control)
}

// Stand-in for the rd protocol's generated UI-automation models (host code): combo boxes and tree grids.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

open class BeComboBox : BeControlWithValidationOnProperty() {
  val values = ArrayList<BeControl>()
  val selectedIndex = Property(-1)
  override val nested get() = values.toList()
}

class BeEditorComboBox(val selectedItem: BeControl) : BeComboBox()

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = Property<BeScrollSettings?>(null)
}

class BeTreeGridLine(val cells: List<BeControl>) : BeControl() {
  val children = ArrayList<BeTreeGridLine>()
  val isSelected = Property(false)
  override val nested get() = cells + children
}

// The fake root only holds the top lines; walking the grid starts at them
class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine(emptyList())
  val configuration = BeTreeGridConfiguration()
  override val nested get() = fakeRoot.children.toList()
}

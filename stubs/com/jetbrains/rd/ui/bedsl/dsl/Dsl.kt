// Stand-in for the rd UI DSL (host code): builders of labels, grids and combo boxes, and layout settings of a control.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

fun label(text: String): BeLabel = BeLabel(false).also { it.text.set(text) }

class BeGridBuilder {
  val rows = ArrayList<BeControl>()
  fun row(content: () -> BeControl) { rows.add(content()) }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(init).rows)

// A combo box over the items; the client's selection is handed to onSelected
fun <T> combobox(lifetime: Lifetime, items: List<T>, selected: T, id: String, onSelected: (T) -> Unit, toControl: (T) -> BeControl): BeComboBox {
  val comboBox = BeComboBox()
  comboBox.values.addAll(items.map(toControl))
  comboBox.selectedIndex.set(items.indexOf(selected))
  comboBox.selectedIndex.change.advise(lifetime) { index -> items.getOrNull(index)?.let(onSelected) }
  return comboBox
}

fun BeControl.withBorder(border: BeBorder): BeControl = also { it.border.set(border) }
fun BeControl.withMargin(margin: BeMargin): BeControl = also { it.margin.set(margin) }
fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = also { it.preferredSize.set(BeSize(width, height)) }
fun BeControl.withMaxSize(width: Int, height: Int): BeControl = also { it.maxSize.set(BeSize(width, height)) }
fun BeControl.withMinSize(width: Int, height: Int): BeControl = also { it.minSize.set(BeSize(width, height)) }

/*
 * Converts Swing components into BeControl models for the client. A converter registered for the
 * component's class or its nearest superclass wins. Otherwise labels, text fields and lists get
 * their own mapping, and other containers become a vertical grid of converted children. Client
 * edits reach the Swing component through changeComponent.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.toBeLabel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField

// Converters of the components that need their own, by component class
private val converters: Map<Class<*>, RdConverter<*>> by lazy {
  mapOf(
    JComboBox::class.java to JComboBoxConverter<Any?>(),
    NewItemSimplePopupPanel::class.java to NewItemSimplePopupPanelConverter(),
  )
}

fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl = toBeModel(this, trackOptions, lifetime)

// The registered converter of the component's class (or of its nearest superclass), otherwise a plain conversion
@Suppress("UNCHECKED_CAST")
@JvmName("convertToBeModel")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // Walks up the superclass chain only: a JComboBox subclass misses on its own class and then
  // finds JComboBox's converter. Interfaces are never looked up.
  val converter = generateSequence<Class<*>>(component.javaClass) { it.superclass }.firstNotNullOfOrNull { converters[it] }
  if (converter != null) {
    return (converter as RdConverter<Component>).convert(component, trackOptions, lifetime)
  }

  // Children go back through toBeModel, so registered converters apply at any depth; a
  // non-container AWT component yields an empty grid.
  val control = when (component) {
    is JLabel -> BeLabel(false).also { it.setTextFrom(component.text, component.foreground) }
    is JTextField -> convertTextField(component, trackOptions, lifetime)
    is JList<*> -> convertList(component, trackOptions, lifetime)
    else -> verticalGrid {
      (component as? Container)?.components?.forEach { child -> row { child.toBeModel(trackOptions, lifetime) } }
    }
  }
  // Plain AWT components skip property tracking, borders and size constraints, which all take a
  // JComponent.
  if (component !is JComponent) return control

  ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
  return control.withBorder(component, trackOptions.context).withSizeConstraints(component, trackOptions.context)
}

/**
 * When modelChangeTrack is off, client edits are dropped entirely; otherwise each edit runs
 * between the optional before and after hooks.
 */
private fun TrackOptions.changeComponent(change: () -> Unit) {
  if (!modelChangeTrack) return
  beforeModelChange?.invoke()
  change()
  afterModelChange?.invoke()
}

private fun convertTextField(component: JTextField, trackOptions: TrackOptions, lifetime: Lifetime): BeTextBox {
  val textBox = BeTextBox()
  textBox.text.set(component.text)
  // Advising change after setting the text means the initial value is not written back into the
  // field.
  textBox.text.change.advise(lifetime) { trackOptions.changeComponent { component.text = it } }
  return textBox
}

// One line per list item; selecting a line selects the item in the list
private fun convertList(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeTreeGrid {
  val grid = BeTreeGrid()
  // Lines reflect the items present at conversion time; nothing here follows later changes to the
  // list model.
  for (i in 0 until component.model.size) {
    val line = BeTreeGridLine(listOf(component.model.getElementAt(i).toString().toBeLabel()))
    line.isSelected.set(component.isSelectedIndex(i))
    line.isSelected.change.advise(lifetime) { selected ->
      if (selected) trackOptions.changeComponent { component.selectedIndex = i }
    }
    grid.fakeRoot.children.add(line)
  }
  return grid
}

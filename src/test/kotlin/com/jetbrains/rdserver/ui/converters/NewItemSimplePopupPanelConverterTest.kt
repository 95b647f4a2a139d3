/*
 * Checks the control built for NewItemSimplePopupPanel: a grid of two behavior rows holding a text
 * box and a tree grid that mirrors the list. Keys on the text box move the list selection. Enter
 * or a double click runs the panel's applyAction with the selected list value.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JList
import javax.swing.JTextField

class NewItemSimplePopupPanelConverterTest {
  @Test
  fun `the popup is the text box over the list, up and down wrap, Enter and double click apply`() {
    val list = JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 0 }
    val applied = mutableListOf<String>()
    val panel = NewItemSimplePopupPanel().apply {
      add(JTextField("Foo"))
      add(list)
      applyAction = Consumer { applied.add(list.selectedValue) }
    }
    val session = ClientAppSession(ClientId("guest"), "guest", false, false)

    val model = panel.toBeModel(TrackOptions(session), LifetimeDefinition()) as BeGrid
    // Destructuring takes the first two rows: the text field, then the list.
    val (text, lines) = model.rows.map { it as BeBehaviorControl }
    assertEquals(ValidationStyle.InnerBorder, (text.control as BeTextBox).validationStyle.value)
    val grid = lines.control as BeTreeGrid
    assertEquals(listOf("Class", "Interface", "Enum"), grid.fakeRoot.children.map { (it.cells.single() as BeLabel).text.value })

    val up = text.shortcuts.getValue(CommonShortcuts.getMoveUp())
    val down = text.shortcuts.getValue(CommonShortcuts.getMoveDown())
    val selection = mutableListOf<Int>()
    // Up from index 0 wraps to 2, then down wraps from 2 to 0 and steps to 1 and 2. The tree grid
    // keeps exactly one selected row throughout.
    for (key in listOf(up, down, down, down)) {
      key.fire(Unit)
      assertEquals(1, grid.fakeRoot.children.count { it.isSelected.value })
      selection.add(list.selectedIndex)
    }
    assertEquals(listOf(2, 0, 1, 2), selection)

    text.shortcuts.getValue(CommonShortcuts.ENTER).fire(Unit)
    down.fire(Unit)
    lines.doubleClick.fire(Unit)
    // Enter applies Enum at index 2; down then wraps to 0, and the double click applies Class.
    assertEquals(listOf("Enum", "Class"), applied)
  }
}

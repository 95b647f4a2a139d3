/*
 * Checks how toBeModel turns a Swing panel into a UI automation control. Borders become margins or
 * titled borders, and size constraints, visibility and enabled state are carried over. The
 * conversion context decides some of these, so each case runs in the contexts where its outcome
 * differs.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Insets
import javax.swing.JPanel
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class ComponentConverterUtilTest {
  private val session = ClientAppSession(ClientId("guest"), "guest", false, false)

  /**
   * Each call gets a fresh lifetime that is never terminated.
   */
  private fun convert(panel: JPanel, context: BeConversionContext = BeConversionContext.DEFAULT) =
    panel.toBeModel(TrackOptions(session, context = context), LifetimeDefinition())

  private fun panel(border: Border?) = JPanel().apply { this.border = border }

  @Test
  fun `borders become margins or titled borders, status bar widget borders and hidden tree grid cells are left alone`() {
    // EmptyBorder takes top, left, bottom, right and BeMargin takes left, top, right, bottom, so
    // 1,2,3,4 becomes 2,1,4,3.
    assertEquals(BeMargin(2, 1, 4, 3), convert(panel(EmptyBorder(1, 2, 3, 4))).margin.value)
    // An all-zero border gives no margin at all.
    assertNull(convert(panel(EmptyBorder(0, 0, 0, 0))).margin.value)

    val titled = convert(panel(IdeaTitledBorder("Options", Insets(0, 5, 0, 0), Insets(1, 2, 3, 4))))
    // The titled border takes the first Insets' left value 5 and uses the second Insets as its
    // margin, leaving the control margin empty.
    assertEquals(BeTitledBorder("Options", 5, BeMargin(2, 1, 4, 3)), titled.border.value)
    assertNull(titled.margin.value)

    val widget = NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), EmptyBorder(1, 1, 1, 1))
    // A border named as a status bar widget border is skipped, while any other name keeps the
    // margin.
    assertNull(convert(panel(widget)).margin.value)
    assertEquals(BeMargin(1, 1, 1, 1), convert(panel(NamedBorder("other", EmptyBorder(1, 1, 1, 1)))).margin.value)

    val hidden = panel(EmptyBorder(1, 1, 1, 1)).apply { isVisible = false }
    // A hidden component's margin is dropped in tree grids but kept in popups.
    assertNull(convert(hidden, BeConversionContext.TREE_GRID).margin.value)
    assertEquals(BeMargin(1, 1, 1, 1), convert(hidden, BeConversionContext.POPUP).margin.value)
  }

  @Test
  fun `size constraints are converted only in popups and tree grids`() {
    val sized = panel(null).apply {
      preferredSize = Dimension(100, 20)
      maximumSize = Dimension(200, 40)
      minimumSize = Dimension(0, 10)
    }
    for (context in listOf(BeConversionContext.POPUP, BeConversionContext.TREE_GRID)) {
      val control = convert(sized, context)
      assertEquals(BeSize(100, 20), control.preferredSize.value)
      assertEquals(BeSize(200, 40), control.maxSize.value)
      // A minimum of 0 by 10 produces no minSize.
      assertNull(control.minSize.value)
    }
    for (context in listOf(BeConversionContext.DEFAULT, BeConversionContext.LUX)) {
      assertNull(convert(sized, context).preferredSize.value)
    }
  }

  @Test
  fun `visibility and enabled state follow the component`() {
    val component = panel(null).apply { isVisible = false }
    val control = convert(component)
    assertEquals(ControlVisibility.Hidden, control.visible.value)
    component.isVisible = true
    // Waits for events already queued on the event thread, so the visibility update has been
    // applied before it is read.
    java.awt.EventQueue.invokeAndWait {}
    assertEquals(ControlVisibility.Visible, control.visible.value)
    component.isEnabled = false
    assertEquals(false, control.enabled.value)
  }
}

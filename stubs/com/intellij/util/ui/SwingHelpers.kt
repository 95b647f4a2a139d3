// Stand-in for the IDE platform's UI helpers (host code): images, simple panels and a window's foster parent.
package com.intellij.util.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.Window
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.RootPaneContainer

object ImageUtil {
  @JvmStatic fun createImage(gc: GraphicsConfiguration?, width: Int, height: Int, type: Int): BufferedImage = BufferedImage(width, height, type)
}

object JBUI {
  object Panels {
    @JvmStatic fun simplePanel(component: Component): JPanel = JPanel(BorderLayout()).apply { add(component, BorderLayout.CENTER) }
  }
}

object UIUtil {
  private const val FOSTER_PARENT = "UIUtil.fosterParent"

  @JvmStatic fun setFosterParent(window: Window, parent: Component?) {
    (window as? RootPaneContainer)?.rootPane?.putClientProperty(FOSTER_PARENT, parent)
  }
}

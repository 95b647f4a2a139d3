// Stand-in for the IDE platform's JBUI (host code): the status bar widget border names and simple panels.
package com.intellij.util.ui

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

object JBUI {
  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic fun borderName(): String = "StatusBar.Widget.border"
        @JvmStatic fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }

  object Panels {
    @JvmStatic fun simplePanel(component: Component): JPanel = JPanel(BorderLayout()).apply { add(component, BorderLayout.CENTER) }
  }
}

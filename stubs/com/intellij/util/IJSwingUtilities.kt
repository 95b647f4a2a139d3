// Stand-in for the IDE platform's IJSwingUtilities (host code): Swing's component-tree UI update.
package com.intellij.util

import java.awt.Component
import javax.swing.SwingUtilities

object IJSwingUtilities {
  @JvmStatic fun updateComponentTreeUI(component: Component) = SwingUtilities.updateComponentTreeUI(component)
}

// Stand-in for the IDE platform's RelativePoint (host code): a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Point
import javax.swing.JComponent

class RelativePoint(val originalComponent: JComponent, val originalPoint: Point)

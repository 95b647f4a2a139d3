// Stand-in for the IDE platform's WindowManagerEx (host code): finds a visible frame.
package com.intellij.openapi.wm.ex

import java.awt.Frame
import javax.swing.JFrame

class WindowManagerEx {
  fun findVisibleFrame(): JFrame? = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible }

  companion object {
    private val instance = WindowManagerEx()
    @JvmStatic fun getInstanceEx(): WindowManagerEx = instance
  }
}

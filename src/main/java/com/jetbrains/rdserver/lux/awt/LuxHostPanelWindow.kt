/*
 * Wraps a component in a plain borderless window that reaches the client through a panel adapter,
 * whose model is laid out from the given layout source.
 */
package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JWindow

/** A window that hosts [component] on the client, placed over [realParent] */
class LuxHostPanelWindow(
  lifetime: Lifetime,
  owner: Window?,
  component: Component,
  realParent: Container?,
  layoutSource: LuxLayoutSource,
) : JWindow(owner), LuxWindowWithAdapter {
  override val adapter = LuxPanelAdapter(lifetime, LxPanel(layoutSource), this)

  init {
    contentPane.add(component)
    // Packing comes first so that setLocationRelativeTo centers using the packed size; a null
    // realParent centers on the screen.
    pack()
    setLocationRelativeTo(realParent)
  }
}

/*
 * Wraps a component in an undecorated dialog that reaches the client through a panel adapter,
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
import javax.swing.JDialog

/** An undecorated dialog that hosts [component] on the client, placed over [realParent] */
class LuxHostPanelDialog(
  lifetime: Lifetime,
  owner: Window?,
  component: Component,
  realParent: Container?,
  layoutSource: LuxLayoutSource,
) : JDialog(owner), LuxWindowWithAdapter {
  override val adapter = LuxPanelAdapter(lifetime, LxPanel(layoutSource), this)

  init {
    isUndecorated = true
    contentPane.add(component)
    // Packing comes first so that centering over realParent uses the dialog's real size; a null
    // realParent centers it on the screen.
    pack()
    setLocationRelativeTo(realParent)
  }
}

// Stand-in for the rd UI DSL's behaviours (host code): shortcuts and double clicks on a control run their actions.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal

// A control that already carries behaviour gets the new one added; any other is wrapped
private fun BeControl.behavior(): BeBehaviorControl = this as? BeBehaviorControl ?: BeBehaviorControl(this)

fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeBehaviorControl =
  behavior().also { it.shortcuts.getOrPut(shortcut) { Signal() }.advise(lifetime) { action() } }

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeBehaviorControl =
  behavior().also { it.doubleClick.advise(lifetime) { action() } }

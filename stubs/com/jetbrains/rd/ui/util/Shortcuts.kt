// Stand-in for the rd UI shortcut helpers (host code): the key strokes of a shortcut set as texts.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutSet

val ShortcutSet.stringPresentation: List<String>? get() = (this as? CustomShortcutSet)?.keyStrokes?.map { it.toString() }

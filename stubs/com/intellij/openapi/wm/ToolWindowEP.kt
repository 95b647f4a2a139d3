// Stand-in for the IDE platform's tool window registrations (host code): a tool window id and its factory.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

interface ToolWindowFactory

class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowEP>("toolWindow")
  }
}

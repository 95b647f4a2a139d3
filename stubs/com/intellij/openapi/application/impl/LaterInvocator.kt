// Stand-in for the IDE platform's LaterInvocator (host code): the modal dialogs now showing, oldest first.
package com.intellij.openapi.application.impl

import java.awt.Dialog
import java.awt.Window

object LaterInvocator {
  @JvmStatic fun getCurrentModalEntities(): List<Any> = Window.getWindows().filter { it is Dialog && it.isModal && it.isShowing }
}

// Stand-in for the IDE platform's MnemonicHelper (host code): the host's mnemonic support; nothing to set up here.
package com.intellij.openapi

import java.awt.Component

object MnemonicHelper {
  @JvmStatic fun init(component: Component) {}
}

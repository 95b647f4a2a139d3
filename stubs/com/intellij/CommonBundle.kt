// Stand-in for the IDE platform's common texts (host code).
package com.intellij

object CommonBundle {
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}

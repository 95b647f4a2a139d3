// Stand-in for the IDE platform's UI utilities (host code): mnemonics marked with '&' in a text.
package com.intellij.util.ui

object UIUtil {
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').takeIf { it in 0 until text.length - 1 } ?: -1

  @JvmStatic fun removeMnemonic(text: String): String = getDisplayMnemonicIndex(text).let { if (it < 0) text else text.removeRange(it, it + 1) }
}

// Stand-in for the IDE platform's hint manager (host code): this headless stand-in shows no hints, so there are none to hide.
package com.intellij.codeInsight.hint

class HintManager {
  fun hideAllHints() {}

  companion object {
    private val instance = HintManager()
    @JvmStatic fun getInstance(): HintManager = instance
  }
}

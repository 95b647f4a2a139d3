// Stand-in for the IDE platform's welcome screen (host code): nothing to show here.
package com.intellij.openapi.wm.impl.welcomeScreen

object WelcomeFrame {
  @JvmStatic fun showIfNoProjectOpened() {}
}

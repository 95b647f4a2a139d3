// Stand-in for the IDE platform's embedded browser component (host code): its panel.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel()
}

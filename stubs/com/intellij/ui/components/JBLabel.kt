// Stand-in for the IDE platform's JBLabel (host code): a label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String) : JLabel(text)

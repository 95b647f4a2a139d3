// Stand-in for the IDE platform's borders (host code): a titled border with inside and outside insets, and a named border.
package com.intellij.ui.border

import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.TitledBorder

class IdeaTitledBorder(title: String, val insideInsets: Insets, val outsideInsets: Insets) : TitledBorder(title)

class NamedBorder(val name: String, delegate: Border) : Border by delegate

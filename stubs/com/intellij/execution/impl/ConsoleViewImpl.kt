// Stand-in for the IDE platform's console view (host code): a panel around its editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JPanel

open class ConsoleViewImpl(val editor: EditorImpl?) : JPanel()

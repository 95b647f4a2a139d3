// Stand-in for the IDE platform's editor and its text component (host code): an editor shown in a scroll pane
// whose painting can be suppressed.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.EditorKind
import javax.swing.JComponent
import javax.swing.JScrollPane

class EditorImpl(val editorKind: EditorKind) {
  val component: EditorComponentImpl = EditorComponentImpl(this)
  val scrollPane: JScrollPane = JScrollPane(component)
  private var paintingSuppressed = false

  fun suppressPainting(suppress: Boolean) {
    paintingSuppressed = suppress
  }
}

class EditorComponentImpl(val editor: EditorImpl) : JComponent()

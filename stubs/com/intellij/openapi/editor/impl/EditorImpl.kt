// Stand-in for the IDE platform's editor implementation (host code): shown in a scroll pane, its painting can
// be suppressed; no folding or soft wraps, so visual and logical positions are the same, and points map to
// positions by a fixed line height and character width.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import java.awt.Point
import javax.swing.JScrollPane

class EditorImpl(document: Document, val editorKind: EditorKind = EditorKind.MAIN_EDITOR) : Editor(document) {
  val component: EditorComponentImpl = EditorComponentImpl(this)
  val scrollPane: JScrollPane = JScrollPane(component)
  private var paintingSuppressed = false

  fun suppressPainting(suppress: Boolean) {
    paintingSuppressed = suppress
  }

  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition = LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(point.y / LINE_HEIGHT, point.x / CHAR_WIDTH)

  private companion object {
    const val LINE_HEIGHT = 16
    const val CHAR_WIDTH = 8
  }
}

// Stand-in for the IDE platform's editor implementation (host code): no folding or soft wraps, so visual and
// logical positions are the same; points map to positions by a fixed line height and character width.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import java.awt.Point

class EditorImpl(document: Document) : Editor(document) {
  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition = LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(point.y / LINE_HEIGHT, point.x / CHAR_WIDTH)

  private companion object {
    const val LINE_HEIGHT = 16
    const val CHAR_WIDTH = 8
  }
}

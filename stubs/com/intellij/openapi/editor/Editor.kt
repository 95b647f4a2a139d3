// Stand-in for the IDE platform's editor (host code): an editor over a document, with user data; it can be disposed.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolderBase

open class Editor(val document: Document) : UserDataHolderBase() {
  @Volatile var isDisposed: Boolean = false
}

data class LogicalPosition(val line: Int, val column: Int, val leansForward: Boolean = false)
data class VisualPosition(val line: Int, val column: Int, val leansRight: Boolean = false)

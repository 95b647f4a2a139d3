// Stand-in for the IDE platform's Document (host code): the in-memory text of a file.
package com.intellij.openapi.editor

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Path

class Document(val file: Path) {
  var text: String = file.toFile().takeIf { it.exists() }?.readText() ?: ""
    private set

  fun setText(newText: String) {
    text = newText
    FileDocumentManager.getInstance().documentChanged(this)
  }
}

// Stand-in for the IDE platform's FileDocumentManager (host code): documents changed in memory are
// written to their files when saved, which needs write access.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document

class FileDocumentManager {
  private val unsaved = LinkedHashSet<Document>()

  fun documentChanged(document: Document) = synchronized(unsaved) { unsaved.add(document) }

  fun getUnsavedDocuments(): List<Document> = synchronized(unsaved) { unsaved.toList() }

  fun saveAllDocuments() {
    check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Write access is required to save documents" }
    for (document in getUnsavedDocuments()) {
      document.file.toFile().writeText(document.text)
      synchronized(unsaved) { unsaved.remove(document) }
    }
  }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}

/*
 * Writes every unsaved document to disk inside a write action on the event dispatch thread,
 * suspending until it is done.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager

class SaveAllDocumentsCoroutine {
  suspend fun start() {
    edtWriteAction {
      FileDocumentManager.getInstance().saveAllDocuments()
    }
  }
}

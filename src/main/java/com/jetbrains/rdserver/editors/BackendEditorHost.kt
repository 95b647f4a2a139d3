package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

// Keeps an editor shown on a client in step with it; the client knows the editor's text control by its id
class BackendEditorSynchronizer(val textControlId: TextControlId?)

object BackendEditorHost {
  private val synchronizerKey = Key<BackendEditorSynchronizer>("BackendEditorHost.synchronizer")

  fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? = editor.getUserData(synchronizerKey)
}

fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getSynchronizer(this)?.textControlId

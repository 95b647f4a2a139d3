// Stand-in for the IDE platform's language console (host code): a console with a history editor and an input editor.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.impl.EditorImpl

class LanguageConsoleImpl(editor: EditorImpl, val consoleEditor: EditorImpl) : ConsoleViewImpl(editor)

// Stand-in for the IDE platform's EditorKind (host code).
package com.intellij.openapi.editor

enum class EditorKind { MAIN_EDITOR, DIFF }

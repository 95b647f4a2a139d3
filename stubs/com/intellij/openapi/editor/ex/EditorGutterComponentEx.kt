// Stand-in for the IDE platform's editor gutter component (host code).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

abstract class EditorGutterComponentEx(val editor: Editor) : JComponent()

// Stand-in for the IDE platform's editor component (host code).
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

open class EditorComponentImpl : JComponent()

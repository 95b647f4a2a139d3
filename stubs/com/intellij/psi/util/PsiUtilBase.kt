// Stand-in for the IDE platform's PSI utilities (host code): the PSI file of the document an editor shows.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

object PsiUtilBase {
  @JvmStatic fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? =
    PsiFile(project, VirtualFile(editor.document.file.toString()), null)
}

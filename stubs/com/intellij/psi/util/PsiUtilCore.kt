// Stand-in for the IDE platform's PsiUtilCore (host code): the PSI file or directory of a virtual file.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? {
    if (project == null || file == null) return null
    if (file.isDirectory) return PsiDirectory(project, file)
    return PsiFile(project, file, file.parent?.let { PsiDirectory(project, it) })
  }
}

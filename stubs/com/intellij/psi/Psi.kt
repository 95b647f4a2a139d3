// Stand-in for the IDE platform's PSI (host code): elements of a project, files and directories over virtual files.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PsiElement(val project: Project, private val file: PsiFile? = null) {
  open val containingFile: PsiFile? get() = file
}

abstract class PsiFileSystemItem(project: Project, val virtualFile: VirtualFile) : PsiElement(project)

class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile)

class PsiFile(project: Project, virtualFile: VirtualFile, val containingDirectory: PsiDirectory?) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile get() = this
}

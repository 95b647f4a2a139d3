package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiFileSystemItem

/** The IDE view that a client's project-view data gives the host under IDE_VIEW, made with its selection's files and directories. */
class BackendIdeView(private val selectedItems: () -> List<PsiFileSystemItem>?) : IdeView

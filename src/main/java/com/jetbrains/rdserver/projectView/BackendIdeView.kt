package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiFileSystemItem

/** The IDE view of a client's project-view selection: its files and directories, read when asked. */
class BackendIdeView(private val selectedItems: () -> List<PsiFileSystemItem>?) : IdeView

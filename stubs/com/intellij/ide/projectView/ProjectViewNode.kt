// Stand-in for the IDE platform's project-view node (host code): a tree node that may stand for a virtual file.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T>(project: Project, value: T, val virtualFile: VirtualFile? = null) : AbstractTreeNode<T>(project, value)

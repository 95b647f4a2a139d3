/*
 * Publishes the backend project view selection to the action system. dataSnapshot reads the client
 * session and the selection from the snapshot and fills the sink with an IDE view, clipboard and
 * delete providers, and lazily computed navigatables, files, PSI elements, modules and module
 * groups. Each lazy value fetches the selected nodes again through dataSnapshotNodes. File-based
 * values go through dataSnapshotPsiItems, which turns each node into a file system item. The
 * clipboard and delete providers are supplied only when the session has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

@Suppress("Unused")
internal class BackendProjectViewDataProvider: BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // If either the session or the selection is missing, nothing is written to the sink.
    val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val projectViewSelection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

    val project = session.project
    // The JPanel is a throwaway component. The selection instead comes from the overridden
    // getSelectedElements, which ignores the passed data context and returns the selected file
    // system items, or an empty array when none resolve.
    val delegator = object : CopyPasteDelegator(project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem?> {
        return dataSnapshotPsiItems(projectViewSelection, session)?.toTypedArray() ?: arrayOf()
      }
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView { dataSnapshotPsiItems(projectViewSelection, session) }
    // Without write access, the lambda is never run, so no provider is created and the key
    // receives null.
    sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(session) { delegator.getCopyProvider() }
    sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(session) { delegator.getCutProvider() }
    sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(session) { delegator.getPasteProvider() }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(session) { BackendProjectViewDeleteElementProvider }
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      val items = dataSnapshotNodes(projectViewSelection, session) ?: return@lazy null
      // The cast holds because dataSnapshotNodes keeps only ProjectViewNode instances, which are
      // navigatable tree nodes.
      items.toTypedArray() as Array<Navigatable>
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      val items = dataSnapshotPsiItems(projectViewSelection, session) ?: return@lazy null
      items.map { it.virtualFile }.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) { dataSnapshotPsiItems(projectViewSelection, session)?.firstOrNull()?.virtualFile }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      val items = dataSnapshotNodes(projectViewSelection, session) ?: return@lazy null
      // Nodes whose value is not a PsiElement are dropped, so the array can be shorter than the
      // selection, or even empty.
      items.mapNotNull { it.value as? PsiElement }.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      // Using a sequence stops at the first node that has a PSI value, instead of mapping the
      // whole list.
      dataSnapshotNodes(projectViewSelection, session)?.asSequence()?.mapNotNull { it.value as? PsiElement }?.firstOrNull()
    }

    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // A selected directory is preferred, otherwise the directory of the first selected file is used
      dataSnapshotPsiItems(projectViewSelection, session)?.filterIsInstance<PsiDirectory>()?.firstOrNull()
        ?: dataSnapshotPsiItems(projectViewSelection, session)?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      val items = dataSnapshotPsiItems(projectViewSelection, session) ?: return@lazy null
      // A module is returned only when all resolvable items belong to exactly one module. For
      // example, two files in module A give A, while one file in A and one in B give null.
      items.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }.distinct().singleOrNull()
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // Only a single selected node yields a context, so selecting two nodes gives null.
      val item = dataSnapshotNodes(projectViewSelection, session)?.singleOrNull() ?: return@lazy null
      session.project.moduleContext(item.value)
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // Unlike MODULE_CONTEXT, an empty selection is passed on as an empty list rather than
      // returning null.
      val items = dataSnapshotNodes(projectViewSelection, session)?.mapNotNull { it.value } ?: emptyList()
      session.project.moduleContexts(*items.toTypedArray()).toTypedArray()
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      val grouper = ModuleGrouper.instanceFor(session.project)
      val items = dataSnapshotNodes(projectViewSelection, session)?.mapNotNull { it.value } ?: return@lazy null
      session.project.moduleContexts(*items.toTypedArray()).map { ModuleGroup(grouper.getGroupPath(it)) }.toTypedArray()
    }
  }

  /**
   * Nodes that are not ProjectViewNode are discarded. An empty result becomes null, so callers can
   * treat "nothing selected" with a single elvis return.
   */
  private fun dataSnapshotNodes(projectViewSelection: BackendProjectViewSelection, session: ClientProjectSession): List<ProjectViewNode<*>>? {
    val nodes = projectViewSelection.getNodes(session).filterIsInstance<ProjectViewNode<*>>()
    if (nodes.isEmpty()) return null
    return nodes
  }

  private fun dataSnapshotPsiItems(projectViewSelection: BackendProjectViewSelection, session: ClientProjectSession): List<PsiFileSystemItem>? {
    // Nodes that resolve to no file system item are skipped, and if none resolve, null is returned
    // instead of an empty list.
    val items = dataSnapshotNodes(projectViewSelection, session)?.mapNotNull { it.findPsiFileSystemItem() } ?: return null
    if (items.isEmpty()) return null
    return items
  }

  private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T): T? {
    val permissionManager = ClientPermissionManager.getInstance(session)
    if (!permissionManager.hasFileWriteAccess()) return null
    return getter()
  }

  /**
   * Resolution order is: the value itself if it is a file system item, then a PSI value's
   * containing file, then, for project view nodes only, the node's virtual file looked up in the
   * node's project. For example, a node holding a PSI element inside a file yields that file.
   */
  private fun AbstractTreeNode<*>.findPsiFileSystemItem(): PsiFileSystemItem? {
    if (this.value is PsiFileSystemItem) {
      return this.value as PsiFileSystemItem
    }
    return when (value) {
      is PsiElement -> (value as PsiElement).containingFile
      else -> {
        if (this !is ProjectViewNode<*>) return null
        val virtualFile = virtualFile ?: return null
        PsiUtilCore.findFileSystemItem(this.project, virtualFile)
      }
    }
  }
}

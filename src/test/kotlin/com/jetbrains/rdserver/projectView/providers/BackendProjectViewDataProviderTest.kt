/*
 * Drives BackendProjectViewDataProvider.dataSnapshot with a project view selection and checks the
 * data it publishes. Each case builds a client project session, controller or not, and registers
 * its permission manager. It passes the session and selection in through one map-backed Data and
 * reads the keys back from a second Data used as the sink. Selections mix file, element, directory
 * and module nodes, so the expected values show how each key is derived from the node list.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendProjectViewDataProviderTest {
  /**
   * One map serves as both sink and snapshot. putIfAbsent makes the first value given for a key
   * win, so a key set twice is seen with its first value. Lazy values are computed again on every
   * get.
   */
  private class Data(vararg values: Pair<DataKey<*>, Any>) : DataSink, DataSnapshot {
    private val data = HashMap<DataKey<*>, () -> Any?>(values.associate { (k, v) -> k to { v } })
    override fun <T : Any> set(key: DataKey<T>, data: T?) { this.data.putIfAbsent(key) { data } }
    override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { this.data.putIfAbsent(key, data) }
    override fun <T : Any> lazyNull(key: DataKey<T>) { data.putIfAbsent(key) { null } }
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(key: DataKey<T>): T? = data[key]?.invoke() as T?
  }

  private val project = Project("p")
  private val src = VirtualFile("/p/src", true)
  private val module = Module(listOf("group"), src).also { project.registerService(ModuleManager::class.java, ModuleManager(listOf(it))) }
  private val srcDir = PsiDirectory(project, src)
  private val a = PsiFile(project, VirtualFile("/p/src/a.txt"), srcDir)
  private val b = PsiFile(project, VirtualFile("/p/src/b.txt"), srcDir)
  private val element = PsiElement(project, b)

  /**
   * The controller flag is the fourth ClientAppSession argument, and only the sink filled by the
   * provider is returned.
   */
  private fun snapshot(controller: Boolean, vararg nodes: AbstractTreeNode<*>): Data {
    val session = ClientProjectSession(ClientAppSession(ClientId("c"), "c", false, controller), project)
    session.registerService(ClientPermissionManager::class.java, ClientPermissionManager(session))
    val sink = Data()
    BackendProjectViewDataProvider().dataSnapshot(sink, Data(BackendDataKeys.PROJECT_SESSION to session,
                                                             BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(nodes.toList())))
    return sink
  }

  @Test
  fun `snapshot of a selection with write access`() {
    val nodes = arrayOf(ProjectViewNode(project, a), ProjectViewNode(project, element), ProjectViewNode(project, "dir", VirtualFile("/p/src/d", true)))
    val data = snapshot(true, *nodes)
    assertNotNull(data[PlatformDataKeys.COPY_PROVIDER])
    assertNotNull(data[PlatformDataKeys.CUT_PROVIDER])
    assertNotNull(data[PlatformDataKeys.PASTE_PROVIDER])
    assertSame(BackendProjectViewDeleteElementProvider, data[PlatformDataKeys.DELETE_ELEMENT_PROVIDER])
    assertEquals(nodes.toList(), data[CommonDataKeys.NAVIGATABLE_ARRAY]!!.toList())
    // The element node contributes its file b.txt, and the directory node contributes its own
    // path.
    assertEquals(listOf("/p/src/a.txt", "/p/src/b.txt", "/p/src/d"), data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]!!.map { it.path })
    // VIRTUAL_FILE and PSI_ELEMENT take the first selected item, here a.
    assertEquals(a.virtualFile, data[CommonDataKeys.VIRTUAL_FILE])
    // The directory node adds no PSI entry, so only a and the element appear.
    assertEquals(listOf(a, element), data[LangDataKeys.PSI_ELEMENT_ARRAY]!!.toList())
    assertSame(a, data[LangDataKeys.PSI_ELEMENT])
    // The paste target is the selected directory, checked by its virtual file rather than by
    // identity.
    assertEquals(VirtualFile("/p/src/d", true), (data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT] as PsiDirectory).virtualFile)
    // The module whose root src holds the selection is reported.
    assertSame(module, data[PlatformCoreDataKeys.MODULE])

    val moduleNode = snapshot(true, ProjectViewNode(project, module))
    assertSame(module, moduleNode[LangDataKeys.MODULE_CONTEXT])
    assertEquals(listOf(listOf("group")), moduleNode[ModuleGroup.ARRAY_DATA_KEY]!!.map { it.groupPath })
  }

  @Test
  fun `without write access no providers, paste into the first file's directory, nothing selected no items`() {
    // With no directory selected, the paste target is the directory of the first node's file,
    // srcDir, which holds b.txt.
    val data = snapshot(false, ProjectViewNode(project, element), ProjectViewNode(project, a))
    // Without controller rights, no copy, cut, paste or delete provider is published.
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER,
           PlatformDataKeys.DELETE_ELEMENT_PROVIDER).forEach { assertNull(data[it]) }
    assertSame(srcDir, data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])

    // An empty selection publishes none of the selection keys even with write access; the
    // providers are not checked here.
    val empty = snapshot(true)
    listOf(CommonDataKeys.NAVIGATABLE_ARRAY, PlatformDataKeys.VIRTUAL_FILE_ARRAY, CommonDataKeys.VIRTUAL_FILE,
           LangDataKeys.PSI_ELEMENT_ARRAY, LangDataKeys.PSI_ELEMENT, LangDataKeys.PASTE_TARGET_PSI_ELEMENT,
           PlatformCoreDataKeys.MODULE, ModuleGroup.ARRAY_DATA_KEY).forEach { assertNull(empty[it]) }
  }
}

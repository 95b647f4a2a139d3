// Stand-in for the IDE platform's modules (host code): a project's modules (a project service), a module's
// group path and the module whose content root holds an element's file.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

class Module(val groupPath: List<String>, val contentRoot: VirtualFile)

class ModuleManager(val modules: List<Module>)

class ModuleGrouper private constructor() {
  fun getGroupPath(module: Module): List<String> = module.groupPath

  companion object {
    @Suppress("UNUSED_PARAMETER")
    fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper()
  }
}

object ModuleUtilCore {
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = (element as? PsiFileSystemItem ?: element.containingFile)?.virtualFile ?: return null
    return element.project.service<ModuleManager>().modules.firstOrNull { module ->
      generateSequence(file) { it.parent }.any { it == module.contentRoot }
    }
  }
}

// Stand-in for the IDE platform's modules (host code): a project's modules (a project service) and the
// module whose content root holds an element's file.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

class Module(val moduleFilePath: String, val contentRoot: VirtualFile)

class ModuleManager(val modules: List<Module>)

class ModuleGrouper private constructor(private val project: Project) {
  fun getAllModules(): List<Module> = project.service<ModuleManager>().modules

  companion object {
    fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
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

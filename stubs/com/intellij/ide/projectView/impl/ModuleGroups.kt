// Stand-in for the IDE platform's module groups and module contexts (host code): a selected module is its own context.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class ModuleGroup(val groupPath: List<String>) {
  companion object {
    val ARRAY_DATA_KEY = DataKey<Array<ModuleGroup>>()
  }
}

@Suppress("UnusedReceiverParameter")
fun Project.moduleContext(element: Any?): Module? = element as? Module

fun Project.moduleContexts(vararg elements: Any): List<Module> = elements.mapNotNull { moduleContext(it) }

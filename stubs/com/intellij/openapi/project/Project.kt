// Stand-in for the IDE platform's Project (host code): a named holder of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(val name: String) : ComponentManager() {
  @Volatile var isDisposed: Boolean = false

  override fun toString(): String = "Project($name)"
}

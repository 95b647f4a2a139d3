// Stand-in for the IDE platform's ActionGroup (host code): an action whose children are computed on request.
package com.intellij.openapi.actionSystem

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(): List<AnAction>
}

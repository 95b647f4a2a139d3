// Stand-in for the IDE platform's read actions (host code): this stand-in has no read lock and keeps
// documents committed, so an action runs as it is.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

fun <T> writeIntentReadAction(action: () -> T): T = action()

class ReadConstraint private constructor(val project: Project) {
  companion object {
    @JvmStatic fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint(project)
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()

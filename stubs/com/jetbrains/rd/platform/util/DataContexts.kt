// Stand-in for the rd platform's data-context helpers (host code): the project a component is put under (a client property
// keyed by Project's class on it or on a parent).
package com.jetbrains.rd.platform.util

import com.intellij.ide.ComponentDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import javax.swing.JComponent

fun DataContext.getProject(): Project? =
  generateSequence((this as? ComponentDataContext)?.component) { it.parent }
    .firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(Project::class.java) as? Project }

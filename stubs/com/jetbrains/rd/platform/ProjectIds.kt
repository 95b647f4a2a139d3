// Stand-in for the rd platform's project lookup (host code): the open project a protocol project id names.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.concurrent.CopyOnWriteArrayList

val openProjects: MutableList<Project> = CopyOnWriteArrayList()

fun RdProjectId.toProject(): Project? = openProjects.firstOrNull { it.name == value }

package com.jetbrains.rdserver.core

import com.intellij.openapi.project.Project

/** The session of one remote client in one project. */
class RemoteProjectSessionImpl(val project: Project)

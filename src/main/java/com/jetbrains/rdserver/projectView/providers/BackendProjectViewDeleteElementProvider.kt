package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** The delete provider that a client's project-view data gives the host under DELETE_ELEMENT_PROVIDER. */
object BackendProjectViewDeleteElementProvider : DeleteProvider

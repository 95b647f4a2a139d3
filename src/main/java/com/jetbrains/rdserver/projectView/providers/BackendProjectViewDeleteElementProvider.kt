package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** Deletes the elements selected in a client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider

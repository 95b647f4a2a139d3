package com.jetbrains.rdserver.rdPatchHandlers

import java.util.ServiceLoader

/** Keeps what it handles in step with the item versions a sent patch makes the client expect. */
interface BackendRdPatchHandler {
  fun update(expectedItemVersions: Map<Long, Long>, context: BackendRdPatchContext)
}

/** Hands each sent patch to the patch handlers the plugins provide (java.util.ServiceLoader). */
class BackendRdPatchHandlerRegistry {
  private val handlers = ServiceLoader.load(BackendRdPatchHandler::class.java).toList()

  fun update(expectedItemVersions: Map<Long, Long>, context: BackendRdPatchContext) {
    handlers.forEach { it.update(expectedItemVersions, context) }
  }

  companion object {
    private val registry by lazy { BackendRdPatchHandlerRegistry() }

    fun getInstance(): BackendRdPatchHandlerRegistry = registry
  }
}

// Stand-in for the IDE platform's coroutine helpers (host code): the event-thread dispatcher and write actions.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

/**
 * This dispatcher ignores any modality state in the context, unlike the platform's EDT dispatcher,
 * which honours it.
 */
private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

suspend fun <T> edtWriteAction(action: () -> T): T =
  withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction(action) }

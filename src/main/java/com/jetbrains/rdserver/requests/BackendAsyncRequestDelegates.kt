package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import java.util.ServiceLoader

/** Runs one kind of client request on the backend, inside the patch session opened for it. */
interface BackendAsyncRequestDelegate {
  val requestClass: Class<out RdRequest>
  val description: String

  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: RdRequest)
}

/** The request processors the plugins provide (java.util.ServiceLoader). */
object BackendAsyncRequestDelegates {
  private val delegates by lazy { ServiceLoader.load(BackendAsyncRequestDelegate::class.java).toList() }

  fun getDelegate(request: RdRequest): BackendAsyncRequestDelegate? = delegates.firstOrNull { it.requestClass.isInstance(request) }
}

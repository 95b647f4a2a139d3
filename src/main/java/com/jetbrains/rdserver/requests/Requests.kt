package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.requests.PatchEngine

internal val logger: Logger = Logger.getInstance(BackendAsyncRequestExecutor::class.java)

/** The patch engine that turns this session's request processing into patches; the host registers it as a session service. */
val ClientAppSession.engine: PatchEngine get() = service<PatchEngine>()

/** The name a request goes by in logs and telemetry: the kind of request it holds. */
fun debugString(holder: RdRequestHolder): String = holder.request.javaClass.simpleName

package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.framework.IProtocol

/** The protocol that connects this session's client; the host registers it as a session service. */
val ClientAppSession.protocol: IProtocol get() = service<IProtocol>()

// Stand-in for the rd platform's AppExtListener (host code): told when a client session's protocol creates a model extension.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface AppExtListener<P, M> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: P, model: M)
}

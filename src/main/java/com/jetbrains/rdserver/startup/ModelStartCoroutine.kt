/*
 * Wraps a startable model together with the lifetime it runs under, so starting it takes a single
 * suspending call.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.platform.codeWithMe.core.session.model.ModelStartResult
import com.jetbrains.rd.platform.codeWithMe.core.session.model.StartableModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ModelStartCoroutine(private val model: StartableModel, private val lifetime: LifetimeDefinition) {
  /**
   * Suspends until the model returns its start result, passing the same lifetime on every call.
   */
  suspend fun start(): ModelStartResult = model.start(lifetime)
}

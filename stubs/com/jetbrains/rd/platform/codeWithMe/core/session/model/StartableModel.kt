// Stand-in for the rd platform's startable session models (host code): a model started for a lifetime.
package com.jetbrains.rd.platform.codeWithMe.core.session.model

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

enum class ModelStartResult { Started, Failed }

interface StartableModel {
  suspend fun start(lifetime: LifetimeDefinition): ModelStartResult
}

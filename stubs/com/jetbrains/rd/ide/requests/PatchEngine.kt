// Stand-in for the rd platform's patch engine (host code): accumulating sessions are opened and closed as a
// stack; the item versions a session's change scope records make its patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Sessions form a stack; closing a token pops the newest one, and awaitNoPatches suspends until
 * the stack is empty.
 */
class PatchEngineRetryException(message: String) : RuntimeException(message)

class PatchEngineFailedException(message: String) : RuntimeException(message)

class ChangeScope {
  val expectedItemVersions = LinkedHashMap<Long, Long>()
}

class PatchSession(val name: String) {
  val changeScope = ChangeScope()
  val patch: RdPatch? get() = changeScope.expectedItemVersions.takeIf { it.isNotEmpty() }?.let { RdPatch(it.toMap()) }
}

class PatchSessionToken(private val engine: PatchEngine, val session: PatchSession) : AutoCloseable {
  override fun close() {
    if (engine.hasActivePatch) engine.closeCurrentSession(session.name)
  }
}

class PatchEngine {
  private val sessions = ArrayDeque<PatchSession>()
  private val activeCount = MutableStateFlow(0)

  val hasActivePatch: Boolean get() = sessions.isNotEmpty()

  suspend fun awaitNoPatches() {
    activeCount.first { it == 0 }
  }

  fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) Logger.getInstance(PatchEngine::class.java).error(message)
  }

  fun openAccumulatingSession(nested: Boolean, name: String): PatchSessionToken {
    val session = PatchSession(name)
    sessions.addLast(session)
    activeCount.value = sessions.size
    return PatchSessionToken(this, session)
  }

  fun closeCurrentSession(reason: String) {
    sessions.removeLast()
    activeCount.value = sessions.size
  }
}

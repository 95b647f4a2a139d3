// Stand-in for the rd library's lifetimes (host code): a lifetime runs its termination actions, latest
// first, when it or its parent is terminated; a nested lifetime leaves its parent when it ends.
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class Lifetime {
  abstract val isAlive: Boolean
  abstract fun onTerminationIfAlive(action: () -> Unit): Boolean
  internal abstract fun removeTerminationAction(action: () -> Unit)

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  /** A scope whose coroutines are cancelled when this lifetime terminates. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } }
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!isAlive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }
}

open class LifetimeDefinition() : Lifetime() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true

  constructor(parent: Lifetime) : this() {
    val terminateNested = { terminate() }
    if (parent.onTerminationIfAlive(terminateNested)) onTermination { parent.removeTerminationAction(terminateNested) }
    else terminate()
  }

  val lifetime: Lifetime get() = this
  override val isAlive: Boolean get() = alive

  override fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (alive) actions.add(action)
    alive
  }

  override fun removeTerminationAction(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  fun terminate() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    for (action in toRun) {
      try {
        action()
      }
      catch (e: Exception) {
        Logger.getInstance(Lifetime::class.java).error("A termination action failed", e)
      }
    }
  }
}

val Lifetime.isAlive: Boolean get() = isAlive
val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.intersect(other: Lifetime): Lifetime = LifetimeDefinition(this).also { result ->
  val viaOther = LifetimeDefinition(other)
  viaOther.onTermination(result::terminate)
  result.onTermination(viaOther::terminate)
}

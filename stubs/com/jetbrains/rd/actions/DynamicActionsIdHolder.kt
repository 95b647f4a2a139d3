// Stand-in for the rd platform's DynamicActionsIdHolder (host code): a client session's ids for actions not
// registered with the action manager, one per action, the same each time.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DynamicActionsIdHolder {
  private val ids = ConcurrentHashMap<AnAction, String>()
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val next = AtomicInteger()

  fun getOrCreateId(action: AnAction): String = ids.computeIfAbsent(action) {
    "dynamic.${next.incrementAndGet()}".also { id -> actions[id] = action }
  }

  fun getId(action: AnAction): String? = ids[action]

  fun getAction(id: String): AnAction? = actions[id]
}

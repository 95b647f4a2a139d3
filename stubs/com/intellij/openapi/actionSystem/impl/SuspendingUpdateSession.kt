// Stand-in for the IDE platform's suspending update session (host code): updates each action and gets each
// group's children once per session, keeping them in its caches.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

class SuspendingUpdateSession {
  private val caches = LinkedHashMap<Pair<AnAction, String>, Any>()

  suspend fun presentationSuspend(action: AnAction): Presentation =
    cached(action, "presentation") { action.templatePresentation.clone().also(action::update) }

  suspend fun childrenSuspend(group: ActionGroup): List<AnAction> = cached(group, "children") { group.getChildren() }

  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    synchronized(caches) { caches.entries.toList() }.forEach { (key, value) -> visitor(key.first, key.second, value) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T : Any> cached(action: AnAction, key: String, compute: () -> T): T {
    synchronized(caches) { caches[action to key] }?.let { return it as T }
    val value = compute()
    synchronized(caches) { caches[action to key] = value }
    return value
  }
}

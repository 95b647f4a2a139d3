// Stand-in for the IDE platform's ActionManager (host code): actions registered under their ids.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()
  private val ids = ConcurrentHashMap<AnAction, String>()

  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
    ids[action] = id
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = ids[action]

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}

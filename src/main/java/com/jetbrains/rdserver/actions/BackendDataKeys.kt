package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

/** The data of a client's action that only the backend knows. */
object BackendDataKeys {
  /** The client's session in the project the action runs in. */
  val PROJECT_SESSION = DataKey<ClientProjectSession>()
  /** The client's selection in the project view. */
  val PROJECT_VIEW_SELECTION = DataKey<BackendProjectViewSelection>()
}

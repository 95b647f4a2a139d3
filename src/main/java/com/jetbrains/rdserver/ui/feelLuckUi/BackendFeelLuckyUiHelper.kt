package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

// What started a UI interaction: the kind of thing and which one
data class FeelLuckyUiToken(val kind: String, val id: String)

// Runs an action with its UI interactions marked by a token, so that UI it shows can be told apart
class BackendFeelLuckyUiHelper {
  private val marker = ThreadLocal<FeelLuckyUiToken?>()

  val currentToken: FeelLuckyUiToken? get() = marker.get()

  fun <T> executeWithUiInteractionMarker(token: FeelLuckyUiToken, action: () -> T): T {
    val previous = marker.get()
    marker.set(token)
    try {
      return action()
    }
    finally {
      marker.set(previous)
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}

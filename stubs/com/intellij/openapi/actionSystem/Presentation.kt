// Stand-in for the IDE platform's Presentation (host code): an action's text, enabled and visible state, and client properties.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key

class Presentation(var text: String? = null) {
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  private val clientProperties = HashMap<Key<*>, Any?>()

  fun getClientProperty(key: Key<*>): Any? = clientProperties[key]

  fun putClientProperty(key: Key<*>, value: Any?) {
    clientProperties[key] = value
  }

  fun clone(): Presentation = Presentation(text).also {
    it.isEnabled = isEnabled
    it.isVisible = isVisible
    it.clientProperties.putAll(clientProperties)
  }
}

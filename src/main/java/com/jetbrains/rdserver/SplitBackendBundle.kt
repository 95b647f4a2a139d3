package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

// The backend's user-visible messages, looked up by key in its resource bundle
object SplitBackendBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SplitBackendBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

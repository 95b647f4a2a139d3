/*
 * Reads UI strings by key from the messages.RdLuxBundle resource bundle.
 */
package com.jetbrains.rdserver.lux.local

import java.util.ResourceBundle

object RdLuxBundle {
  private val bundle = ResourceBundle.getBundle("messages.RdLuxBundle")

  fun message(key: String): String = bundle.getString(key)
}

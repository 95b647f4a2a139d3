/*
 * Provides one shared logger whose category comes from the ModelLogSource class.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger

object LoggerHolder {
  val log = Logger.getInstance(ModelLogSource::class.java)
}

/*
 * Provides one shared logger whose category comes from the SessionLogSource class.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger

object SessionLoggerHolder {
  val log = Logger.getInstance(SessionLogSource::class.java)
}

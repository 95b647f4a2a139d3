// Stand-in for the IDE platform's Registry (host code): option values, taken from the system properties.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic fun `is`(key: String): Boolean = stringValue(key).toBoolean()
  @JvmStatic fun stringValue(key: String): String = System.getProperty(key, "")
}

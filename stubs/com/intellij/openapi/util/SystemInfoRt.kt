// Stand-in for the IDE platform's SystemInfoRt (host code): the kind of operating system this runs on.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
  @JvmField val isUnix: Boolean = !isWindows
}

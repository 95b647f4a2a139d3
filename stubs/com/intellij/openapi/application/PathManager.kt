// Stand-in for the IDE platform's PathManager (host code): the IDE's system and log directories, under the temp directory.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  @JvmStatic fun getSystemPath(): String = Path.of(System.getProperty("java.io.tmpdir"), "host-system").toString()
  @JvmStatic fun getLogPath(): String = Path.of(getSystemPath(), "log").toString()
}

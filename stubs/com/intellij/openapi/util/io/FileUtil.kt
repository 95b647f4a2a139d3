// Stand-in for the IDE platform's FileUtil (host code): temporary files and file-name-safe texts.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  @JvmStatic fun createTempFile(prefix: String, suffix: String, deleteOnExit: Boolean): File =
    File.createTempFile(prefix, suffix).also { if (deleteOnExit) it.deleteOnExit() }

  @JvmStatic fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\w.-]"), "_")
}

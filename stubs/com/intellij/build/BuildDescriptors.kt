// Stand-in for the IDE platform's build descriptors and navigatables (host code).
package com.intellij.build

import com.intellij.pom.Navigatable
import java.io.File

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(
  override val id: Any,
  override val title: String,
  override val workingDir: String,
  override val startTime: Long,
) : BuildDescriptor {
  var isActivateToolWindowWhenAdded: Boolean = false
  var isActivateToolWindowWhenFailed: Boolean = true
  var isAutoFocusContent: Boolean = false
}

class FilePosition(val file: File, val line: Int, val column: Int)

/**
 * Takes no project, unlike the platform's FileNavigatable, whose constructor also takes one.
 */
class FileNavigatable(val fileDescriptor: FilePosition?) : Navigatable

// Stand-in for the IDE platform's VirtualFile (host code): a file or directory by its path.
package com.intellij.openapi.vfs

data class VirtualFile(val path: String, val isDirectory: Boolean = false) {
  val parent: VirtualFile? get() = path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let { VirtualFile(it, true) }
}

// Stand-in for the IDE platform's zip merging (host code): copies every file of a zip into another under a prefix.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

fun Compressor.Zip.addAllFromZip(zip: Path, prefix: String) {
  ZipInputStream(Files.newInputStream(zip)).use { input ->
    generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { addFile("$prefix/${it.name}", input.readBytes()) }
  }
}

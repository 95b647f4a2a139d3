// Stand-in for the IDE platform's Compressor (host code): writes a zip file.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.streams.toList

/**
 * Adds only regular files as zip entries, each named by its '/'-joined path relative to the
 * directory.
 */
object Compressor {
  class Zip(file: File) : Closeable {
    private val out = ZipOutputStream(file.outputStream())

    fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    fun addDirectory(directory: Path) {
      for (file in Files.walk(directory).use { it.filter(Files::isRegularFile).toList() }) {
        addFile(directory.relativize(file).joinToString("/"), Files.readAllBytes(file))
      }
    }

    override fun close() = out.close()
  }
}

/*
 * Checks two diagnostics helpers. getFingerprints reads the fingerprint values from the project
 * fingerprint JSON file. archiveUserLogs copies each client's log zip into a shared archive under
 * its own prefix and deletes the source zip.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class BackendDiagnosticsUtilTest {
  @Test
  fun `fingerprints are read from the project fingerprint file`() {
    val file = FingerprintJsonManager().projectFingerprintFilePath
    Files.createDirectories(file.parent)
    // The file is written at the real default path, so it is deleted in finally.
    Files.writeString(file, """[{"fingerprint": "a1"}, {"fingerprint": "b2"}]""")
    try {
      assertEquals(listOf("a1", "b2"), getFingerprints().fingerprints)
    }
    finally {
      Files.delete(file)
    }
  }

  @Test
  fun `each client's logs go under their own prefix and the client's files are removed`(@TempDir dir: Path) {
    fun clientLogs(text: String): File {
      val file = Files.createDirectories(dir.resolve(text)).resolve("logs.zip").toFile()
      ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("idea.log")); it.write(text.toByteArray()) }
      return file
    }
    val first = clientLogs("first")
    val second = clientLogs("second")
    val archive = dir.resolve("all.zip").toFile()
    Compressor.Zip(archive).use {
      // The entry with no file adds nothing, and the two clients with the same name still get
      // different prefixes from the name generator.
      archiveUserLogs(listOf(Triple(first, "Ann's laptop", null), Triple(null, "Bob", null), Triple(second, "Ann's laptop", null)),
                      UniqueNameGenerator(), it)
    }

    val entries = ZipFile(archive).use { zip -> zip.entries().toList().associate { it.name to String(zip.getInputStream(it).readBytes()) } }
    // Entries keep the order of the clients in the input.
    assertEquals(listOf("first", "second"), entries.values.toList())
    val prefixes = entries.keys.map { it.removeSuffix("/idea.log") }
    assertEquals(2, prefixes.toSet().size)
    // Each prefix begins with the client's name and contains no slash or apostrophe.
    prefixes.forEach { assertTrue(it.startsWith("Ann") && "/" !in it && "'" !in it, it) }
    // Both source zips are gone after archiving.
    assertFalse(first.exists() || second.exists())
  }
}

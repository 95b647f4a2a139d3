// Stand-in for the rd platform's fingerprint store (host code): reads the fingerprint entries of a JSON file.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

class Fingerprint(val fingerprint: String)

class FingerprintJsonManager {
  val projectFingerprintFilePath: Path get() = Path.of(PathManager.getSystemPath(), "projectFingerprints.json")

  fun getFingerprints(path: Path, ignoreMissing: Boolean): List<Fingerprint> {
    if (ignoreMissing && !Files.exists(path)) return emptyList()
    return Regex("\"fingerprint\"\\s*:\\s*\"([^\"]*)\"").findAll(Files.readString(path)).map { Fingerprint(it.groupValues[1]) }.toList()
  }
}

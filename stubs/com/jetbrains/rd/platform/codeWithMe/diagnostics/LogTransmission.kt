// Stand-in for the rd platform's file transmission (host code): a file sent over a protocol waits until the
// other side receives it under the same request; temporary files are removed when done.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class LogTransmissionException(message: String) : Exception(message)

fun Path.deleteTempDirectory() {
  toFile().deleteRecursively()
}

class FileTransmissionService {
  private val files = ConcurrentHashMap<UUID, CompletableFuture<ByteArray>>()

  private fun slot(request: FileTransmissionRequest) = files.computeIfAbsent(request.uuid) { CompletableFuture() }

  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    CompletableFuture.supplyAsync {
      val bytes = try { file.readBytes() } catch (e: Exception) { slot(request).completeExceptionally(e); throw e }
      slot(request).complete(bytes)
      Unit
    }

  fun receiveFileAsync(request: FileTransmissionRequest, target: File): CompletableFuture<File> =
    slot(request).thenApply { target.writeBytes(it); files.remove(request.uuid); target }
}

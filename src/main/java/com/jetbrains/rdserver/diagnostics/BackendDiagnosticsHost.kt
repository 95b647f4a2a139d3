package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.ClientDiagnosticsModel
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.clientDiagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.file.Path

/** The backend's side of a client's diagnostics: asks the client for its logs. */
class BackendDiagnosticsHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service<BackendDiagnosticsHost>()
  }

  private val model: ClientDiagnosticsModel get() = session.protocol.clientDiagnosticsModel

  /** Asks the client to pack its logs; it answers with the file it is going to send, or null. */
  suspend fun getLog(): LogFileData? = model.collectLogs.startSuspending(Unit)
}

/** The file transmission of the session's protocol (protocol models are used on the event thread). */
internal fun ClientAppSession.transmissionService(): FileTransmissionService =
  protocol.getOrCreateExtension(FileTransmissionService::class.java) { FileTransmissionService() }

/**
 * Receives the log file the client sends for this declaration into a temporary file.
 *
 * @throws LogTransmissionException
 */
internal suspend fun LogFileData.sendLogFile(sessionName: String, session: ClientAppSession): File {
  val target = FileUtil.createTempFile(FileUtil.sanitizeFileName(sessionName), ".zip", true)
  val transmissionService = withContext(Dispatchers.EDT) { session.transmissionService() }
  try {
    return transmissionService.receiveFileAsync(FileTransmissionRequest(name, uuid), target).await()
  }
  catch (e: IOException) {
    throw LogTransmissionException(e.toString())
  }
}

/** A client's log archive for [archiveUserLogs]: the file or why there is none, under the client's name. */
internal suspend fun collectSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep(session.name) {
    try {
      Triple(session.getLogsFromClient(), session.name, null)
    }
    catch (e: LogTransmissionException) {
      Triple(null, session.name, e.message)
    }
  }

/** Writes the IDE's logs and the clients' log archives into the zip [file]. */
internal fun writeUserLogsArchive(project: Project?, file: File, userLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(file).use { zip ->
    zip.addDirectory(Path.of(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(), zip)
  }
}

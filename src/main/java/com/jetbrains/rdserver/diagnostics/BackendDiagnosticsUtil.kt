/*
 * Gathers diagnostic logs on the backend and hands them to a requesting client session.
 * getLogsFromBackend first gets consent through askForLogCollection. It then calls
 * collectLogsBackend, which can pull log archives from other remote guests concurrently via
 * collectClientLogs and writes everything into a timestamped temporary file. That file is sent
 * through the session's transmission service and handed to deleteTempDirectory once the send
 * settles. Progress UI appears only when a project is known, and the fixed texts come from two
 * StringPool tables that unmask an entry by index on first use and then cache it.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.getApplication
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Collects the IDE logs into a temporary archive,
 * adding the log archives of the remote clients when requested.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  // Client logs are gathered before the archive is written, because writeUserLogsArchive receives
  // them as a finished list; when not requested, an empty list is passed instead.
  val userLogs = if (collectClientLogs)
    withProgress(project, IdeBundle.message(stringTable[493951146, 493963408, 493956085]), true) {
      collectClientLogs()
    }
  else
    emptyList()
  // The temp name prefix depends on whether the host runs in unattended mode, so the two kinds of
  // archive get different names.
  val tempDirectoryName = if (UnattendedHostManager.getInstance().isUnattendedMode) stringTable[493951144, -493968876, 493956085] else stringTable[493951145, -493963546, 493956085]
  val datetime = SimpleDateFormat(stringTable[493951150, 493953721, 493956085]).format(Date())
  // The name is prefix, separator and timestamp; the final true asks FileUtil to delete the temp
  // file when the JVM exits.
  val fileName = FileUtil.createTempFile(tempDirectoryName + stringTable[493951151, -493974957, 493956085] + datetime, stringTable[493951148, -493974606, 493956085], true)
  // Client collection above is cancellable, but archiving is not, so a started archive is never
  // abandoned halfway; the writing itself runs on the IO dispatcher.
  withProgress(project, IdeBundle.message(stringTable[493951138, -493956397, 493956085]), false) {
    withContext(Dispatchers.IO) {
      writeUserLogsArchive(project, fileName, userLogs)
    }
  }
  return fileName
}

/**
 * Wraps an action in a background progress indicator when a project exists; with a null project
 * there is nothing to attach progress to, so the action just runs in a plain coroutineScope.
 */
private suspend fun <T : Any> withProgress(project: Project?, title: @Nls String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
  return if (project == null)
    coroutineScope {
      action()
    }
  else
    withBackgroundProgress(project, title, cancellable, action)
}

/**
 * Each triple is (client archive or null, client description, error message or null); a single
 * entry may carry both an archive and an error.
 */
internal fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>,
                             prefixGenerator: UniqueNameGenerator,
                             compressor: Compressor.Zip) {
  for ((clientFile, description, exceptionMessage) in userLogs) {
    // Descriptions are sanitized for file names and made unique, so two clients named alike get
    // separate folders instead of overwriting each other's entries.
    val sourcePrefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(description))
    if (clientFile != null) {
      // Copies the client zip's entries under the prefix, then passes the client file to
      // deleteTempDirectory since its content now lives in the combined archive.
      compressor.addAllFromZip(clientFile.toPath(), sourcePrefix)
      clientFile.toPath().deleteTempDirectory()
    }
    // A client that failed is recorded as an error log entry with its description and message
    // rather than aborting the whole archive.
    if (exceptionMessage != null) {
      logger.error(stringTable[-1254802836, 1254810815, -1254815427] + description + stringTable[-1254802835, 1254815060, -1254815427] + exceptionMessage)
    }
  }
}

fun getFingerprints(): FingerprintsData {
  val jsonManager = FingerprintJsonManager()
  // Only the fingerprint value of each entry read from the project fingerprint file is kept.
  val fingerprints = jsonManager.getFingerprints(jsonManager.projectFingerprintFilePath, true).map { it.fingerprint }
  return FingerprintsData(fingerprints)
}

/**
 * Returns null when the user declines or any step fails; otherwise returns the transfer's name and
 * UUID right away, before the asynchronous send finishes.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  logger.info(stringTable[-1760754231, -1760736775, -1760741754])
  val sessionName = session.name
  // The session name serves as the client description shown in the consent dialog.
  if (!askForLogCollection(projectId, session, sessionName)) return null
  // Every failure path below logs the same warning text and returns null, so the caller cannot
  // tell which step failed.
  val backendFile = try {
    collectLogsBackend(projectId?.toProject(), collectClientLogs = true)
  } catch (t: Throwable) {
    logger.warn(stringTable[-1760754230, -1760738278, -1760741754], t)
    return null
  }
  // The transmission service is fetched on the EDT; if that fails, the archive just built is
  // passed to deleteTempDirectory so it does not linger.
  val transmissionService = try {
    withContext(Dispatchers.EDT) {
      session.transmissionService()
    }
  } catch (t: Throwable) {
    backendFile.toPath().deleteTempDirectory()
    logger.warn(stringTable[-1760754230, -1760738278, -1760741754], t)
    return null
  }
  try {
    val uniqueName = stringTable[-1760754232, -1760751010, -1760741754]
    // A fresh random UUID pairs with a fixed name, so repeated requests differ only by UUID.
    val request = FileTransmissionRequest(uniqueName, UUID.randomUUID())
    // handleAsync runs on both success and failure, so the archive is handed to
    // deleteTempDirectory however the transfer ends.
    transmissionService.sendFileAsync(backendFile, request).handleAsync { _, _: Throwable? -> backendFile.toPath().deleteTempDirectory() }
    return LogFileData(request.name, request.uuid)
  }
  catch (t: Throwable) {
    logger.warn(stringTable[-1760754230, -1760738278, -1760741754], t)
    return null
  }
}

/**
 * The session owner is never asked; any other client needs an explicit OK in a modal warning
 * dialog that names the client and the log directory.
 */
private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: @Nls String): Boolean {
  if (session.isOwner) return true
  // The confirmation dialog is shown on EDT with the local client id set explicitly in the context.
  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    // The dialog is modal and needs write-intent access while it runs; the dialog message includes
    // the client description and PathManager.getLogPath().
    writeIntentReadAction {
      val project = projectId?.toProject()
      val okCancel = Messages.showOkCancelDialog(project,
                                                 SplitBackendBundle.message(dialogStringTable[-1401677497, 1401667857, 1401672570], clientDescription, PathManager.getLogPath()),
                                                 PlatformSplitBundle.message(dialogStringTable[-1401677500, 1401670198, 1401672570]),
                                                 SplitBackendBundle.message(dialogStringTable[-1401677499, -1401664548, 1401672570]),
                                                 CommonBundle.getCancelButtonText(),
                                                 Messages.getWarningIcon())
      // Closing the dialog or pressing Cancel yields false, so logs are collected only after an
      // explicit OK.
      okCancel == Messages.OK
    }
  }
}

/**
 * Collects one result per remote guest app session, in parallel, for archiveUserLogs to consume.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = ClientSessionsUtil.getCurrentSession(getApplication())
  // When the current session is itself remote, its own client is filtered out below, so it is not
  // asked for its own logs.
  val hostGuestId = if (currentSession.isRemote) currentSession.clientId else null

  val guestProjectSessions = mutableListOf<ClientProjectSession>()
  // Remote project sessions are gathered for every project the current session has open.
  for (hostProjectSession in currentSession.projectSessions) {
    guestProjectSessions += ClientSessionsManager.getProjectSessions(hostProjectSession.project, ClientKind.REMOTE)
  }

  // Project sessions are reduced to distinct app sessions: a guest present in two projects plus
  // another guest in one gives three project sessions but two app sessions, so each guest is
  // queried once.
  val guestAppSessions = guestProjectSessions
    .filter { it.clientId != hostGuestId }
    .map(ClientProjectSession::getAppSession).distinct()

  // The progress total is the guest count, and mapConcurrent runs collectSessionLogs for all
  // guests at once.
  return reportProgress(guestAppSessions.size) { reporter ->
    guestAppSessions.mapConcurrent {
      collectSessionLogs(reporter, it)
    }
  }.toList()
}

/**
 * Retrieves a log archive of a client session.
 *
 * @throws LogTransmissionException
 */
internal suspend fun ClientAppSession.getLogsFromClient(): File {
  val backendDiagnosticsHost = BackendDiagnosticsHost.getInstance(this)
  val sessionName = name
  // A null log declaration from the diagnostics host is turned into a LogTransmissionException
  // instead of a null result.
  val logFileDeclaration = backendDiagnosticsHost.getLog()
                           ?: throw LogTransmissionException(stringTable[1455491677, 1455496961, 1455503639])
  val title = IdeBundle.message(stringTable[1455491678, 1455490359, 1455503639])
  // The transfer runs as an indeterminate progress step because its size is not known in advance.
  return indeterminateStep(title) {
    logFileDeclaration.sendLogFile(sessionName, this@getLogsFromClient)
  }
}

/**
 * Strings kept as length-prefixed chunks masked with a repeating pattern;
 * each entry is unmasked a second time on its first access and cached.
 */
private class StringPool(size: Int,
                         chunks: List<Triple<String, Int, Int>>,
                         pattern: IntArray,
                         private val salt: Int,
                         private val shifts: IntArray) {
  /**
   * Entries as masked once by init, indexed in the order they were read across all chunks.
   */
  private val encoded = arrayOfNulls<String>(size)
  /**
   * Cache of fully unmasked entries, so each index is decoded once and later calls return the same
   * interned string.
   */
  private val decoded = arrayOfNulls<String>(size)

  /**
   * Each chunk's data is cut into pieces: the first has the chunk's given length, and each later
   * piece is preceded by one char whose code is that piece's length; chunks with empty data are
   * skipped.
   */
  init {
    var count = 0
    for ((data, firstLength, mask) in chunks) {
      if (data.isEmpty()) continue
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with the chunk mask combined with a 7-entry pattern cycling by
          // position, so position 8 uses pattern[1].
          chars[i] = (chars[i].code xor (mask xor pattern[i % 7])).toChar()
        }
        encoded[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) break
        length = data[offset].code
        offset++
      }
    }
  }

  /**
   * selector and key pick the entry; seed and key together supply the two starting byte keys.
   */
  operator fun get(selector: Int, seed: Int, key: Int): String {
    // The index is the low 16 bits of selector xor key xor salt, so callers pass values whose XOR
    // with the salt lands inside the table.
    val index = (selector xor key xor salt) and 0xffff
    decoded[index]?.let { return it }
    val chars = encoded[index]!!.toCharArray()
    // The first char's low byte picks a shift from the 256-entry table; that shift is subtracted
    // from both starting keys.
    val shift = shifts[chars[0].code and 0xff]
    val mixed = seed xor key
    // Subtraction wraps into 0..255: with a low mixed byte of 5 and shift 10, even starts at 251.
    var even = (mixed and 0xff) - shift
    if (even < 0) even += 256
    // The odd-position key starts from the second-lowest byte of seed xor key.
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) odd += 256
    // Even and odd positions each use their own running key, and each key is updated from the char
    // it just produced, so chars must be processed strictly in order.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        // The key is rotated right by 3 within 8 bits and XORed with the new char: key 1 rotates
        // to 32 before the XOR.
        even = ((even ushr 3 or (even shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = ((odd ushr 3 or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decoded[index] = result
    return result
  }
}

/**
 * Built eagerly when this file's top-level values initialize; it serves every non-dialog text
 * here.
 */
private val stringTable = StringPool(
  24,
  listOf(Triple("", '"'.code, 32), Triple("", ' '.code, 81)),
  intArrayOf(64, 83, 28, 120, 4, 98, 19),
  0x335f,
  intArrayOf(91, 123, 233, 2, 89, 88, 166, 204, 178, 149, 71, 190, 150, 77, 49, 84,
             68, 18, 164, 248, 76, 159, 22, 114, 226, 115, 203, 94, 161, 249, 83, 103,
             3, 160, 75, 82, 210, 117, 245, 43, 33, 0, 67, 52, 244, 167, 14, 144,
             45, 152, 137, 222, 74, 90, 196, 250, 235, 40, 72, 47, 65, 170, 66, 41,
             157, 169, 153, 230, 121, 136, 162, 141, 239, 185, 241, 81, 145, 79, 177, 146,
             38, 205, 130, 11, 179, 100, 58, 127, 213, 36, 15, 93, 53, 189, 57, 128,
             216, 92, 197, 59, 143, 198, 122, 118, 110, 181, 80, 48, 193, 252, 207, 168,
             107, 228, 25, 192, 175, 163, 12, 51, 63, 182, 187, 96, 218, 102, 220, 37,
             171, 113, 13, 78, 101, 188, 240, 64, 200, 60, 173, 158, 194, 191, 106, 147,
             86, 46, 99, 61, 124, 23, 154, 119, 246, 20, 69, 1, 195, 172, 174, 112,
             229, 6, 156, 104, 227, 28, 30, 186, 95, 237, 236, 73, 232, 111, 116, 209,
             44, 219, 238, 214, 5, 139, 54, 221, 108, 140, 39, 199, 202, 247, 148, 8,
             133, 10, 19, 155, 242, 34, 211, 223, 120, 208, 50, 62, 126, 138, 17, 9,
             125, 253, 55, 35, 134, 21, 16, 151, 85, 24, 70, 176, 131, 132, 27, 201,
             31, 29, 217, 225, 243, 109, 97, 254, 129, 105, 231, 251, 206, 87, 184, 142,
             180, 42, 212, 234, 215, 183, 7, 26, 224, 4, 32, 255, 56, 98, 135, 165))

/**
 * Lazy, so this table is built only when a consent dialog is actually shown.
 */
private val dialogStringTable by lazy {
  StringPool(
    4,
    listOf(Triple("", '/'.code, 72), Triple("", '\u0018'.code, 115)),
    intArrayOf(35, 107, 11, 61, 84, 100, 14),
    0xffffca3c.toInt(),
    intArrayOf(72, 10, 192, 218, 199, 140, 184, 196, 118, 142, 101, 15, 5, 251, 155, 158,
               216, 200, 221, 23, 202, 0, 42, 246, 134, 220, 100, 87, 84, 235, 222, 217,
               116, 40, 145, 139, 49, 106, 61, 247, 229, 117, 165, 91, 85, 53, 233, 130,
               187, 175, 173, 238, 129, 214, 79, 122, 241, 205, 212, 147, 244, 54, 179, 150,
               110, 95, 190, 18, 245, 146, 137, 21, 47, 198, 132, 133, 17, 12, 213, 125,
               98, 174, 185, 124, 39, 161, 63, 207, 14, 209, 135, 109, 25, 164, 9, 31,
               50, 160, 35, 128, 88, 210, 243, 119, 64, 105, 81, 186, 178, 239, 228, 67,
               111, 2, 252, 223, 189, 154, 97, 181, 73, 138, 80, 102, 121, 51, 66, 143,
               7, 242, 230, 114, 43, 123, 68, 250, 152, 193, 149, 103, 30, 38, 96, 208,
               171, 94, 57, 77, 71, 126, 41, 27, 183, 234, 16, 74, 60, 206, 115, 188,
               108, 170, 28, 136, 249, 32, 58, 157, 37, 55, 4, 253, 254, 201, 78, 236,
               99, 20, 172, 1, 159, 248, 226, 62, 22, 168, 195, 194, 204, 167, 11, 153,
               197, 151, 83, 176, 34, 237, 113, 127, 19, 59, 86, 156, 29, 203, 112, 180,
               89, 104, 75, 3, 36, 169, 131, 65, 13, 224, 6, 82, 240, 44, 45, 24,
               166, 211, 162, 8, 215, 148, 182, 46, 219, 225, 191, 163, 48, 93, 144, 177,
               255, 227, 231, 52, 76, 26, 69, 232, 92, 70, 141, 107, 33, 90, 120, 56))
}

/**
 * Shared by the whole package and logs under the BackendDiagnosticsHost category.
 */
internal val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

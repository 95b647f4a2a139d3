// Stand-in for the rd protocol's generated diagnostics models (host code): plain data and the client's log call.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import java.util.UUID

data class FingerprintsData(val fingerprints: List<String>)

data class LogFileData(val name: String, val uuid: UUID)

class ClientDiagnosticsModel {
  val collectLogs = RdCall<Unit, LogFileData?>()
}

val IProtocol.clientDiagnosticsModel: ClientDiagnosticsModel
  get() = getOrCreateExtension(ClientDiagnosticsModel::class.java) { ClientDiagnosticsModel() }

package com.jetbrains.rdserver.clients

import com.intellij.openapi.ui.JoinRequestDialog
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.WireAcceptResult
import com.jetbrains.rdserver.session.ClientConfirmationState
import com.jetbrains.rdserver.session.ClientSession2
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * The sessions of the clients (guests) connecting to this host, by client name: each of a client's wires goes to
 * its session. A client may join while the sessions stay within [guestLimit], with the [password] if one is set,
 * and once the host user accepts it.
 */
class ClientSessionsManager(private val guestLimit: Int, private val password: String? = null) {
  private val sessions = ConcurrentHashMap<String, ClientSession2>()

  fun acceptWire(wire: ClientWire, info: ClientInfo): CompletableFuture<WireAcceptResult> =
    sessions.computeIfAbsent(info.name) { ClientSession2(this, info, true) }.acceptWire(wire, info)

  fun askForConfirmationIfNeeded(name: String, info: ClientInfo, wire: ClientWire,
                                 stateFuture: CompletableFuture<ClientConfirmationState>) {
    stateFuture.complete(when {
      sessions.size > guestLimit -> ClientConfirmationState.GUEST_LIMIT_REACHED
      password != null && wire.handshake?.details?.password != password -> ClientConfirmationState.PASSWORD_REQUIRED
      JoinRequestDialog.showAndGet(name, info.address) -> ClientConfirmationState.ACCEPTED
      else -> ClientConfirmationState.DECLINED
    })
  }

  internal fun onSessionTerminated(session: ClientSession2) {
    sessions.remove(session.getClientName(), session)
  }
}

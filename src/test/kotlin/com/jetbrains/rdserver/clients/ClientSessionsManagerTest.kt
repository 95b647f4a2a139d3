/*
 * Checks the result of acceptWire for each way a joining client can end.
 * JoinRequestDialog.userAnswer presets the host user's answer, with null used where the user must
 * not be asked. Each connect waits for the manager's decision.
 */
package com.jetbrains.rdserver.clients

import com.intellij.openapi.ui.JoinRequestDialog
import com.jetbrains.rd.platform.codeWithMe.connection.ClientHandshake
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedWireStatus
import com.jetbrains.rd.platform.codeWithMe.connection.HandshakeDetails
import com.jetbrains.rd.platform.codeWithMe.connection.WireAcceptResult
import com.jetbrains.rd.util.reactive.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class ClientSessionsManagerTest {
  private val guest = ClientInfo("guest", "127.0.0.1")

  private fun wire(id: String, password: String? = null) =
    ClientWire(id, ClientHandshake(HandshakeDetails(true, password)), Property(ConnectedWireStatus))

  /**
   * get() blocks until the wire has been decided.
   */
  private fun ClientSessionsManager.connect(wire: ClientWire, info: ClientInfo = guest) = acceptWire(wire, info).get()

  @Test
  fun `a client the host accepts gets its valid wire accepted and a second wire declined`() {
    // With a limit of 1, the second wire from the same guest is declined once the first is
    // accepted.
    JoinRequestDialog.userAnswer = true
    val manager = ClientSessionsManager(guestLimit = 1)
    assertEquals(WireAcceptResult.ACCEPTED, manager.connect(wire("1")))
    assertEquals(WireAcceptResult.DECLINED, manager.connect(wire("2")))
  }

  @Test
  fun `a client the host declines is told so and its ended session leaves the manager`() {
    JoinRequestDialog.userAnswer = false
    val manager = ClientSessionsManager(guestLimit = 1)
    assertEquals(WireAcceptResult.USER_DECLINED, manager.connect(wire("1")))
    // Waits until the events queued on the EDT before it have run, so the ended session is gone
    // before the next wire arrives.
    EventQueue.invokeAndWait {}
    JoinRequestDialog.userAnswer = true
    assertEquals(WireAcceptResult.ACCEPTED, manager.connect(wire("2")))
  }

  @Test
  fun `guest limit and password are answered on the wire before the host user is asked`() {
    JoinRequestDialog.userAnswer = null
    // A limit of 0 rejects the very first wire before anyone is asked.
    assertEquals(WireAcceptResult.GUEST_LIMIT_REACHED, ClientSessionsManager(guestLimit = 0).connect(wire("1")))
    val manager = ClientSessionsManager(guestLimit = 2, password = "secret")
    assertEquals(WireAcceptResult.PASSWORD_REQUIRED, manager.connect(wire("1", "wrong")))
    JoinRequestDialog.userAnswer = true
    // A different client with the right password goes on to the host user and is accepted.
    assertEquals(WireAcceptResult.ACCEPTED, manager.connect(wire("2", "secret"), ClientInfo("other", "127.0.0.2")))
  }
}

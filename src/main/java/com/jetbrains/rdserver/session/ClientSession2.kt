/*
 * Runs one client's connection session: it gathers the wires the client opens, asks the sessions
 * manager for confirmation once, and settles on a single wire and confirmation state. The manager
 * completes stateFuture; a declining state ends the session with no wire, while other states pick
 * the accepted wire (or the first pending one, after a two-second wait if none is accepted yet).
 * Each acceptWire caller gets a future that maps this shared outcome to a WireAcceptResult for its
 * own wire. After the outcome, the chosen wire's status is watched, and the session lifetime ends
 * when that wire stops connecting. Termination tells the manager on the application thread.
 */
package com.jetbrains.rdserver.session

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedWireStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectingWireStatus
import com.jetbrains.rd.platform.codeWithMe.connection.WireAcceptResult
import com.jetbrains.rd.platform.codeWithMe.connection.WireStatus
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.clients.ClientInfo
import com.jetbrains.rdserver.clients.ClientSessionsManager
import java.time.Duration
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

internal class ClientSession2(
  private val server: ClientSessionsManager,
  private val config: ClientInfo,
  private val guestMode: Boolean
) {

  companion object {
    // Seeds for the per-string key, indexed by the first encoded character
    private val KEY_SEEDS = intArrayOf(
      10, 217, 220, 54, 119, 94, 142, 85, 80, 162,
      199, 129, 236, 123, 243, 228, 194, 130, 190, 2,
      158, 232, 67, 135, 225, 14, 206, 152, 148, 160,
      143, 203, 72, 169, 109, 233, 170, 200, 166, 244,
      50, 115, 132, 216, 74, 27, 183, 145, 204, 96,
      77, 124, 198, 0, 154, 53, 41, 235, 70, 91,
      51, 34, 247, 5, 157, 90, 68, 140, 186, 105,
      30, 73, 82, 168, 163, 114, 189, 223, 25, 16,
      128, 213, 89, 24, 79, 175, 205, 245, 184, 215,
      61, 18, 149, 197, 45, 81, 231, 108, 202, 219,
      121, 9, 241, 87, 117, 172, 57, 171, 234, 185,
      242, 84, 19, 125, 113, 127, 161, 62, 107, 40,
      167, 147, 95, 139, 58, 22, 150, 75, 11, 253,
      237, 6, 38, 69, 86, 12, 252, 230, 48, 102,
      211, 138, 214, 240, 238, 180, 98, 191, 218, 201,
      71, 1, 227, 251, 64, 55, 177, 126, 42, 59,
      21, 88, 52, 146, 176, 254, 182, 93, 43, 3,
      120, 103, 156, 174, 229, 208, 23, 188, 33, 153,
      76, 141, 178, 118, 31, 63, 47, 56, 13, 248,
      66, 224, 164, 165, 131, 29, 99, 250, 106, 192,
      133, 7, 15, 111, 195, 155, 151, 136, 116, 134,
      159, 65, 46, 60, 100, 193, 221, 246, 101, 209,
      187, 32, 49, 222, 20, 181, 92, 239, 110, 144,
      226, 8, 83, 137, 196, 17, 255, 104, 122, 249,
      44, 212, 97, 173, 4, 37, 28, 112, 36, 35,
      26, 179, 207, 78, 39, 210
    )

    // Masks applied while unpacking the encoded string table
    private val TABLE_MASKS = intArrayOf(49, 95, 81, 39, 30, 53, 125)

    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(22)

    // Unpacks the encoded string table: length-prefixed chunks from two blobs
    init {
      val strings = arrayOfNulls<String>(22)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 17
      var blobKey = 20
      var position = -1
      var lastBlob = false
      while (true) {
        position++
        if (blob.isEmpty()) break
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (blobKey xor TABLE_MASKS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        chunkLength = 36
        blobKey = 63
        position = -1
        lastBlob = true
      }
      encodedStrings = strings
    }

    private val LOG = Logger.getInstance(ClientSession2::class.java)

    private fun decode(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0x595b) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val seed = KEY_SEEDS[chars[0].code and 0xff]
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Name and address are read once from config at construction, so later changes to config do not
   * reach them.
   */
  private val clientName = config.name
  private val address = config.address

  /**
   * Ending this lifetime drops the status subscription made in decideAccept and triggers
   * onTerminated.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Handed to the sessions manager in askForConfirmation; its completion drives the choice of
   * result in the init block below.
   */
  private val stateFuture = CompletableFuture<ClientConfirmationState>()
  /**
   * Completed once with the chosen wire (null when declined or over the guest limit) and the
   * state; later complete calls have no effect.
   */
  private val resultFuture = CompletableFuture<Pair<ClientWire?, ClientConfirmationState>>()
  /**
   * Every wire passed to acceptWire is appended here under its own lock, valid or not.
   */
  private val pendingWires = ArrayList<ClientWire>()
  private val confirmationRequested = AtomicBoolean()
  /**
   * The first valid wire; once set it is never replaced.
   */
  private var acceptedWire: ClientWire? = null

  init {
    stateFuture.thenAccept { state ->
      when (state) {
        // Refusals settle the result at once with no wire, so decideWire hands the refusal to
        // every caller, whichever wire it asked about.
        ClientConfirmationState.DECLINED, ClientConfirmationState.GUEST_LIMIT_REACHED -> resultFuture.complete(null to state)
        else -> if (acceptedWire == null) {
          // no accepted wire yet: report the state after a short delay
          delayFuture(Duration.ofSeconds(2)).thenAccept { onStateChanged(state) }
        }
        else {
          onStateChanged(state)
        }
      }
    }
    // Registered before anything can terminate, so every termination path reports to the manager.
    lifetime.onTermination { onTerminated() }
    // Once an outcome exists, start watching the chosen wire or end the session.
    resultFuture.handle { pair, e ->
      decideAccept(pair, e)
    }
  }

  fun getServer(): ClientSessionsManager = server

  fun getConfig(): ClientInfo = config

  fun getClientName(): String = clientName

  fun getAddress(): String = address

  fun terminate() {
    lifetime.terminate()
  }

  private fun onStateChanged(state: ClientConfirmationState) {
    // Another path may already have settled the result (the immediate call from acceptWire or the
    // delayed one), so a second call does nothing.
    if (resultFuture.isDone) return
    // Falls back to the first wire received when no valid wire was accepted within the delay.
    val wire = acceptedWire ?: pendingWires.first()
    val key = 123754784828217L.toInt()
    LOG.debug { decode(-402820512, 402841284, key) + wire.id + decode(-402820511, 402823897, key) + clientName }
    resultFuture.complete(Pair(wire, state))
  }

  private fun askForConfirmation(info: ClientInfo, wire: ClientWire) {
    // The compare-and-set lets only the first acceptWire call reach the manager; later wires join
    // the same pending decision.
    if (!confirmationRequested.compareAndSet(false, true)) return
    server.askForConfirmationIfNeeded(clientName, info, wire, stateFuture)
  }

  /**
   * A wire counts as valid only when it has a handshake, that handshake has details, and the
   * details report isValid.
   */
  private fun isWireValid(wire: ClientWire): Boolean {
    val handshake = wire.handshake ?: return false
    val details = handshake.details ?: return false
    return details.isValid
  }

  /**
   * Records the wire, starts confirmation if not yet started, and returns a future resolved from
   * the session's shared result.
   */
  fun acceptWire(wire: ClientWire, info: ClientInfo): CompletableFuture<WireAcceptResult> {
    val key = 80456320881872L.toInt()
    if (isWireValid(wire) && acceptedWire == null) {
      LOG.debug { decode(-1301459571, -1301477885, key) + wire.id + decode(-1301459572, 1301449480, key) }
      acceptedWire = wire
      // If confirmation already finished before any valid wire arrived, settle the result now with
      // this wire instead of waiting for the delay.
      if (stateFuture.isDone) {
        LOG.debug { decode(-1301459581, 1301471600, key) + stateFuture.get() }
        onStateChanged(stateFuture.get())
      }
    }

    synchronized(pendingWires) {
      pendingWires.add(wire)
    }
    LOG.debug { decode(-1301459583, -1301477730, key) + wire.id + decode(-1301459584, -1301474187, key) + clientName }
    askForConfirmation(info, wire)
    // Each caller's future is derived separately so it can compare its own wire with the chosen
    // one.
    return resultFuture.handle { pair, e ->
      decideWire(wire, pair, e)
    }
  }

  private fun onTerminated() {
    val key = 12158863295128L.toInt()
    LOG.debug { decode(-189129779, -189126404, key) + clientName + decode(-189129780, 189127686, key) }
    // The manager is notified through invokeLater, so it learns of termination on the application
    // thread, not on the thread that ended the lifetime.
    application.invokeLater { notifyServer() }
  }

  private fun notifyServer() {
    server.onSessionTerminated(this)
  }

  /**
   * ConnectedWireStatus and ConnectingWireStatus keep the session alive; any other status ends it.
   */
  private fun onResult(status: WireStatus) {
    val success = status == ConnectedWireStatus || status == ConnectingWireStatus
    if (!success) {
      lifetime.terminate()
    }
  }

  /**
   * With a chosen wire, its status is advised for the session lifetime so each status change
   * reaches onResult; with no wire (a refusal), the session ends at once.
   */
  private fun decideAccept(pair: Pair<ClientWire?, ClientConfirmationState>, e: Throwable?): Any {
    val status = pair.first?.status
    return if (status != null) {
      status.advise(lifetime.lifetime, ::onResult)
      Unit
    }
    else {
      lifetime.terminate()
    }
  }

  /**
   * Maps the shared outcome to this caller's answer.
   */
  private fun decideWire(wire: ClientWire, pair: Pair<ClientWire?, ClientConfirmationState>, e: Throwable?): WireAcceptResult {
    val (resultWire, state) = pair
    val key = 58710161659982L.toInt()
    LOG.debug {
      decode(-2041265916, 2041280618, key) + wire.id + decode(-2041265913, -2041279908, key) + resultWire?.id +
      decode(-2041265914, 2041252239, key) + state
    }
    // A null result wire means a refusal that applies to all wires. Example: wires A and B arrive,
    // result wire is A with ACCEPTED; A's future gives ACCEPTED, B's gives DECLINED.
    val success = resultWire == null || resultWire === wire
    LOG.debug { decode(-2041265919, -2041270220, key) + success }
    if (!success) {
      return WireAcceptResult.DECLINED
    }
    // Each confirmation state maps to the WireAcceptResult of the same meaning, with DECLINED
    // reported as USER_DECLINED.
    return when (state) {
      ClientConfirmationState.ACCEPTED -> {
        WireAcceptResult.ACCEPTED
      }
      ClientConfirmationState.DECLINED -> {
        WireAcceptResult.USER_DECLINED
      }
      ClientConfirmationState.GUEST_LIMIT_REACHED -> {
        WireAcceptResult.GUEST_LIMIT_REACHED
      }
      ClientConfirmationState.PASSWORD_REQUIRED -> {
        WireAcceptResult.PASSWORD_REQUIRED
      }
    }
  }
}

/*
 * Runs a local SSH agent endpoint and answers its requests through an SshAgentConnection. The
 * endpoint is a Unix domain socket or a Windows named pipe, picked once for the JVM. start()
 * launches a daemon thread that opens the endpoint, signals readiness through agentStarted, and
 * then serves one client at a time. Each client sends length-prefixed messages; each message is
 * dispatched by its type byte and answered with a length-prefixed reply. Closing the endpoint,
 * whether directly or when the lifetime ends, makes the accept loop exit, and the thread then
 * cleans up the endpoint.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_FAILURE
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

/**
 * ipcKeyToReuse is honoured only when given and not already present in the factory; otherwise a
 * fresh key is generated.
 */
class SshAgentForwarder(val lifetime: Lifetime, private val sshRemoteAgentProxy: SshAgentConnection, private val ipcKeyToReuse: String?) {
  companion object {
    /**
     * Cycled with period 7 over each chunk's character positions in decodeStringTable, combined
     * with that chunk's mask.
     */
    private val STRING_TABLE_XOR = intArrayOf(11, 3, 32, 48, 5, 79, 65)

    /**
     * Indexed by the low byte of an entry's first character; the value found is subtracted from
     * both starting keys in decryptString.
     */
    private val STRING_KEY_TABLE = intArrayOf(
      195, 207, 171, 129, 90, 162, 74, 198, 86, 222,
      190, 42, 137, 105, 55, 140, 216, 182, 83, 150,
      153, 10, 177, 165, 30, 41, 210, 158, 149, 152,
      88, 28, 166, 248, 199, 184, 80, 120, 163, 180,
      95, 38, 113, 138, 245, 36, 172, 50, 241, 246,
      107, 114, 145, 202, 2, 12, 77, 215, 148, 22,
      217, 56, 124, 99, 175, 249, 142, 68, 206, 254,
      25, 136, 101, 27, 250, 85, 103, 57, 84, 173,
      228, 44, 72, 196, 76, 209, 47, 17, 75, 189,
      43, 6, 135, 33, 115, 155, 108, 111, 18, 109,
      79, 168, 186, 211, 26, 185, 192, 13, 174, 37,
      20, 49, 131, 224, 237, 9, 239, 179, 123, 78,
      143, 251, 54, 247, 194, 219, 93, 161, 227, 214,
      35, 234, 61, 23, 100, 46, 69, 160, 156, 188,
      102, 193, 132, 233, 92, 16, 15, 236, 220, 24,
      139, 7, 164, 130, 223, 178, 183, 14, 66, 154,
      243, 64, 70, 52, 117, 112, 89, 235, 97, 147,
      232, 159, 32, 39, 208, 242, 213, 253, 110, 212,
      81, 191, 157, 252, 238, 122, 0, 205, 4, 200,
      218, 65, 229, 31, 60, 151, 87, 73, 255, 119,
      116, 59, 106, 201, 187, 128, 82, 94, 240, 29,
      146, 226, 1, 197, 230, 231, 118, 225, 45, 244,
      134, 98, 167, 91, 19, 71, 170, 53, 3, 104,
      96, 21, 203, 8, 11, 51, 121, 144, 40, 181,
      127, 63, 176, 48, 67, 62, 133, 34, 58, 126,
      125, 169, 204, 5, 221, 141
    )

    /**
     * Initialised after STRING_TABLE_XOR because companion properties initialise in declaration
     * order, so the table is ready when decodeStringTable runs.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazily filled cache of decoded entries, 34 slots; a slot computed outside 0..33 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val logger: Logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * Evaluated during companion initialisation; on a platform that is neither Unix nor Windows,
     * error() throws and the class fails to initialise.
     */
    val ipcFactory: SshAgentIpcFactory = run {
      val stringKey = 89948712076066L.toInt()
      when {
        SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
        SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
        else -> error(decryptString(-787992840 - -9410, -787992840 - 10786, stringKey))
      }
    }

    // Unpacks the length-prefixed, xor-masked chunks of the encoded string table
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(34)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var mask = 6
      var offset = -1
      var lastSegment = false
      // Each pass decodes one chunk. The character after a chunk gives the next chunk's length,
      // and the offset++ at the loop top skips that length character.
      while (true) {
        offset++
        if (data.isEmpty()) return table
        // Example: offset 0 with chunkLength 8 takes characters 0..7; offset then becomes 8, and
        // if 8 < length the next length is read from data[8].
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          // Each character is xored with the segment mask combined with the position-cycled value.
          chars[index] = (chars[index].code xor (mask xor STRING_TABLE_XOR[index % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastSegment) {
          return table
        }
        // After the first segment runs out, decoding switches to a second segment with chunk
        // length 16 and mask 111; lastSegment makes the next exhaustion return.
        data = ""
        length = data.length
        chunkLength = 16
        mask = 111
        offset = -1
        lastSegment = true
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(index: Int, salt: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor 0x50b9, so callers must pass arguments
      // whose combination lands inside the cache.
      val slot = (index xor key xor 0x50b9) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
        // salt xor key supplies two bytes. Example: mixed 0x1234 gives an even-position key of
        // 0x34 and an odd-position key of 0x12, each minus the shift, wrapped into 0..255 by
        // adding 256.
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is xored with the just-decoded
            // character, so each output depends on all earlier characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Fixed on first access. A key to reuse that already exists is avoided, so the new endpoint does
   * not collide with one still present.
   */
  val ipcKey: String by lazy {
    if (ipcKeyToReuse == null || ipcFactory.exists(ipcKeyToReuse)) {
      ipcFactory.generateKey()
    }
    else {
      ipcKeyToReuse
    }
  }

  /**
   * Created on first access. close() also triggers this, so calling close() before start() still
   * creates the endpoint.
   */
  private val agentIpc: SshAgentIpc by lazy {
    ipcFactory.create(ipcKey)
  }

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc
    get() = agentIpc
  private val agentStarted = CompletableDeferred<Unit>()
  /**
   * Not started until start(). As a daemon it does not keep the JVM running, and any Throwable
   * escaping startForwarding is only logged.
   */
  private val forwardingThread: Thread = thread(start = false, isDaemon = true,
                                                name = decryptString(1788712290 - 57997, -1788581220 - 62030, 78994827174510L.toInt())) {
    try {
      startForwarding()
    }
    catch (ex: Throwable) {
      logger.error(decryptString(-1031651970 - -6719, 1031651970 + 4078, 22465942259483L.toInt()), ex)
    }
  }

  init {
    // Closing on termination is how the forwarding loop is stopped; a close failure is logged
    // rather than thrown into the lifetime.
    lifetime.onTermination {
      kotlin.runCatching { close() }.getOrLogException(logger)
    }
  }

  private fun startForwarding() {
    val stringKey = 97562540171316L.toInt()
    try {
      agentIpc.open()
      // Completed only after open() succeeds, so start() resumes once clients can connect. If
      // open() fails, the catches below complete it exceptionally instead, and start() rethrows.
      agentStarted.complete(Unit)
      logger.info(decryptString(-1936952460 - -15642, -1936952460 - -34650, stringKey))
      // Clients are served strictly one after another; a second client waits until the current
      // connection ends.
      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          agentIpc.accept().use { streams ->
            logger.info(decryptString(-1936952460 - -15637, 1936952460 - 17032, stringKey))
            try {
              processAcceptedIPC(streams)
            }
            catch (e: ClosedChannelException) {
              // ClosedChannelException means the endpoint itself closed; it is rethrown past the
              // per-connection handler to reach the break below.
              throw e //rethrow exception to exit the connection bounds
            }
            catch (e: Throwable) {
              // Any other error ends only this connection; the loop goes on accepting.
              logger.error(decryptString(-1936952460 - -15636, -1936952460 - -13834, stringKey), e)
            }
          }
        }
        catch (e: ClosedChannelException) {
          logger.info(decryptString(-1936952460 - -15639, -1936952460 - -33465, stringKey) + agentIpc.key +
                      decryptString(-1936952460 - -15638, 1936952460 - 13259, stringKey) + e.message)
          break
        }
      }
    }
    catch (e: IOException) {
      // If the failure comes after readiness was signalled, completeExceptionally has no effect on
      // the already completed deferred.
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(-1936952460 - -15634, 1936952460 - 8970, stringKey), e)
    }
    catch (e: Throwable) {
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(-1936952460 - -15630, 1936952460 - 33891, stringKey), e)
    }
    finally {
      try {
        // Runs on every exit path. A close error is logged so that cleanup still happens.
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error(decryptString(-1936952460 - -15633, 1936952460 - 8729, stringKey), e)
      }
      logger.trace(decryptString(-1936952460 - -15632, -1936952460 - -22226, stringKey) + agentIpc.key)
      // A cleanup failure only warns, leaving the thread to end normally.
      kotlin.runCatching {
        agentIpc.cleanup()
      }.onFailure {
        logger.warn(decryptString(-1936952460 - -15635, -1936952460 - -26642, stringKey) + it.message)
      }
    }
  }

  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    val stringKey = 110040771521511L.toInt()
    DataInputStream(streams.inputStream).use { dataInput ->
      DataOutputStream(streams.outputStream).use { dataOutput ->
        try {
          while (true) {
            // Each frame is a 4-byte big-endian length followed by that many bytes. A client that
            // disconnects here raises EOFException, which ends the connection quietly.
            val inputLength = dataInput.readInt()
            logger.trace { decryptString(-585620760 - -39014, 585620760 - 39683, stringKey) + inputLength }
            // readNBytes returns fewer bytes if the stream ends early. Parsing the short body then
            // hits EOF, which is handled the same as a disconnect.
            val messageBytes = dataInput.readNBytes(inputLength)
            DataInputStream(ByteArrayInputStream(messageBytes)).use { inputStream ->
              processIncomingMessage(inputStream, dataOutput)
            }
          }
        } catch (ex: EOFException) {
          logger.info(decryptString(-585620760 - -39015, -585620760 - -37379, stringKey))
        }
        catch (ex: ClosedChannelException) {
          logger.info(decryptString(-585620760 - -39012, 585620760 - 27803, stringKey))
          // Propagated so startForwarding can leave its accept loop.
          throw ex
        }
        catch (ex: Throwable) {
          // Other errors close this connection's streams, but the accept loop keeps running.
          logger.error(decryptString(-585620760 - -39013, -585620760 - -50789, stringKey), ex)
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val stringKey = 62502037609336L.toInt()
    // The first byte of the body selects the request type; the remaining fields are read from the
    // same in-memory stream.
    val requestType = incomingMessageStream.readByte()

    // The reply is built in memory first so its total length can be written ahead of it.
    val buffer = ByteArrayOutputStream()
    val output = DataOutputStream(buffer)

    when (requestType) {
      SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        logger.trace { decryptString(1673501760 - 4201, -1673501760 - 14152, stringKey) }
        // If the remote proxy throws, the client still gets a valid answer listing zero
        // identities.
        val sshKeyIdentities = try {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
        }
        catch (ex: Throwable) {
          logger.warn(decryptString(1673501760 - 4202, -1673501760 - 5199, stringKey), ex)
          listOf()
        }

        logger.trace { decryptString(1673501760 - 4199, -1673501760 - 14429, stringKey) }
        // The answer is the type byte, the identity count, and then for each identity a
        // length-prefixed key blob and a length-prefixed comment.
        output.writeByte(SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        output.writeInt(sshKeyIdentities.size)
        for (identity in sshKeyIdentities) {
          val (keyBlob, keyComment) = identity
          output.writeInt(keyBlob.size)
          output.write(keyBlob)
          output.writeInt(keyComment.size)
          output.write(keyComment)
        }
      }
      SSH_AGENTC_SIGN_REQUEST.value -> {
        logger.trace { decryptString(1673501760 - 4200, -1673501760 - 19297, stringKey) }
        // A sign request carries a length-prefixed key blob, length-prefixed data and a 4-byte
        // flags word, read in that order.
        val keyLength = incomingMessageStream.readInt()
        val publicKey = incomingMessageStream.readNBytes(keyLength)

        val dataToSignLength = incomingMessageStream.readInt()
        val data = incomingMessageStream.readNBytes(dataToSignLength)

        val flags = incomingMessageStream.readInt().toUInt()

        // Exceptions from sign are not caught here. They reach processAcceptedIPC, which ends the
        // connection without sending a reply.
        val signRequestResult = sshRemoteAgentProxy.sign(SignRequestArg(publicKey, data, flags, agentIpc.requesterProcessInfo, null))
        logger.trace { decryptString(1673501760 - 4197, 1673501760 - 3302, stringKey) }
        when (signRequestResult) {
          is SuccessSignRequestResult -> {
            logger.trace { decryptString(1673501760 - 4198, -1673501760 - 16935, stringKey) }
            output.writeByte(SSH_AGENT_SIGN_RESPONSE.value.toInt())
            output.writeInt(signRequestResult.signature.size)
            output.write(signRequestResult.signature)
          }
          is FailureSignRequestResult -> {
            logger.trace { decryptString(1673501760 - 4195, 1673501760 + 12845, stringKey) }
            output.writeByte(SSH_AGENT_FAILURE.value.toInt())
          }
        }
      }
      SSH_AGENTC_EXTENSION.value -> {
        logger.trace { decryptString(1673501760 - 4203, -1673501760 - 19855, stringKey) }
        // The extension name is read and logged, but every extension is answered with a failure
        // byte.
        val extensionName = incomingMessageStream.readUTF()
        logger.trace { decryptString(1673501760 - 4204, -1673501760 - 18754, stringKey) + extensionName }
        // currently unsupported
        output.writeByte(SSH_AGENT_FAILURE.value.toInt())
      }
      else -> {
        // Any unrecognised type gets a single failure byte, so the client always receives a reply.
        logger.trace { decryptString(1673501760 - 4196, -1673501760 - 943, stringKey) + requestType }
        output.writeByte(SSH_AGENT_FAILURE.value.toInt())
      }
    }

    val bytes = buffer.toByteArray()
    // The reply uses the same framing as requests: a 4-byte length, then the body.
    dataOutputStream.writeInt(bytes.size)
    dataOutputStream.write(bytes)
  }

  suspend fun start() {
    // Throws IllegalArgumentException while the thread runs. A thread that has already finished
    // cannot be restarted either, so start() works only once per instance.
    require(!forwardingThread.isAlive) { decryptString(721278210 + 32122, -721278210 - 29977, 62324991722203L.toInt()) }
    forwardingThread.start()
    // Suspends until the endpoint has opened, or rethrows the error that stopped it from opening.
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Thread.join semantics apply: 0 waits without limit, and the call returns silently on
    // timeout.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive(): Boolean {
    return forwardingThread.isAlive
  }

  @Throws(IOException::class)
  fun close() {
    // Closing the endpoint makes the forwarding loop exit through ClosedChannelException.
    agentIpc.close()
  }
}

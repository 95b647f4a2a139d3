/*
 * Checks whether a proposed forwarded port can be added next to the ports already in use. It picks
 * a check by the kind of port configuration: direct and global ports, reversed per-client ports,
 * or exposed ports. Each check returns the first failing PortForwardingResult, or null when the
 * port is acceptable. Direct and reversed checks run in a fixed order: range, then cyclic
 * forwarding, then duplicate forwarding. Diagnostic texts come from an encoded string table that
 * decryptString decodes on demand and caches per slot.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

object ForwardedPortValidator {
  /**
   * Filled once when the object is initialised. decryptString reads it by slot, so a slot must be
   * non-null before decryptString reads it.
   */
  private val encryptedStrings: Array<String?> = loadEncryptedStrings()
  /**
   * Per-slot cache the same size as the encoded table, so a given slot is decoded at most once and
   * later calls return the stored string.
   */
  private val decryptedStrings = arrayOfNulls<String>(8)
  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  // Substitution table used when decoding the string table
  private val decryptionShifts = intArrayOf(
    101, 121, 198, 91, 36, 73, 74, 43, 235, 183,
    2, 130, 147, 103, 52, 179, 35, 176, 61, 154,
    12, 249, 25, 65, 90, 131, 181, 111, 95, 135,
    72, 120, 225, 24, 31, 93, 11, 112, 10, 229,
    240, 221, 184, 138, 66, 169, 144, 69, 117, 194,
    54, 80, 21, 151, 157, 37, 116, 222, 75, 155,
    177, 8, 58, 6, 122, 143, 118, 234, 27, 30,
    78, 44, 4, 104, 167, 156, 213, 102, 108, 3,
    5, 17, 224, 219, 125, 128, 134, 39, 9, 7,
    115, 246, 150, 16, 142, 245, 191, 133, 202, 209,
    212, 63, 226, 137, 159, 244, 114, 33, 192, 174,
    189, 48, 168, 193, 87, 96, 83, 92, 99, 126,
    211, 175, 247, 233, 67, 53, 84, 139, 82, 113,
    206, 203, 163, 232, 162, 242, 71, 1, 129, 79,
    110, 26, 68, 196, 158, 86, 223, 210, 15, 231,
    50, 171, 217, 164, 236, 42, 195, 136, 45, 239,
    60, 141, 49, 146, 57, 173, 188, 19, 88, 29,
    40, 55, 107, 220, 56, 161, 47, 172, 100, 64,
    149, 248, 182, 85, 205, 123, 70, 76, 200, 62,
    153, 165, 145, 0, 109, 254, 97, 178, 23, 119,
    241, 152, 89, 22, 207, 20, 13, 77, 253, 250,
    127, 38, 34, 98, 201, 106, 170, 227, 237, 46,
    28, 215, 140, 187, 190, 230, 132, 197, 160, 252,
    204, 199, 185, 41, 208, 218, 251, 14, 148, 32,
    186, 238, 216, 124, 51, 228, 94, 105, 59, 166,
    81, 255, 214, 243, 18, 180
  )

  /**
   * The first matching predicate wins, so a configuration that answers true to several checks
   * takes the earliest branch. Global and per-client direct ports share one check. An unrecognised
   * kind throws IllegalStateException through error(). Every result, including null, is passed to
   * a lazy debug log.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    val configuration = port.configuration
    return when {
      configuration.isGlobalForwardedPort() -> validateDirectPort(ports, port)
      configuration.isPerClientDirectForwardedPort() -> validateDirectPort(ports, port)
      configuration.isPerClientReversedForwardedPort() -> validateReversePort(ports, port)
      configuration.isExposedPort() -> validateExposedPort(port)
      else -> error("${decryptString(1082900340 - 63953, -1082900340 + 52962, 3233027527633L.toInt())}${configuration::class.simpleName}")
    }.also { logger.debug { "${decryptString(1082900340 - 63954, -1082900340 + 53491, 3233027527633L.toInt())}$it" } }
  }

  /**
   * Null means the number lies inside PortForwardingConfiguration.validPortsRange. Otherwise the
   * result carries both the rejected number and the range so the caller can report them.
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val validPortsRange = PortForwardingConfiguration.validPortsRange
    return when (portNumber) {
      !in validPortsRange -> PortForwardingResult.PortOutOfValidRange(portNumber, validPortsRange)
      else -> null
    }
  }

  /**
   * Throws IllegalArgumentException unless the port is global or per-client direct, so only
   * validatePort's matching branches should call it.
   */
  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    if (!forwardedPort.configuration.isGlobalForwardedPort() && !forwardedPort.configuration.isPerClientDirectForwardedPort()) {
      throw IllegalArgumentException("${decryptString(1037156910 + 6808, 1037156910 + 9685, 117766966086322L.toInt())}${forwardedPort.configuration.javaClass.simpleName}")
    }

    val localPort = forwardedPort.targetPortNumber

    // Validation of port number. Is port in port range?
    val portOutOfRangeResult = validatePortInRange(localPort)
    if (portOutOfRangeResult != null) return portOutOfRangeResult

    // Check if there is a cyclic forwarding
    if (isBackendCyclicForwarding(ports, localPort)) {
      return PortForwardingResult.CyclicForwardingError(localPort)
    }

    // Filter ports by type of forwarded port
    if (with(ForwardedPortsFilter) { ports.filterBackendForwardedPorts(localPort) }.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(localPort)
    }

    return null
  }

  /**
   * Mirrors validateDirectPort for reversed per-client ports, swapping in the frontend variants of
   * the cycle and duplicate lookups.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    if (!forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      throw IllegalArgumentException("${decryptString(-542236590 + 7951, 542236590 + 2185, 12017860733204L.toInt())}${forwardedPort.configuration.javaClass.simpleName}")
    }

    val localPort = forwardedPort.targetPortNumber

    // Validation of port number. Is port in port range?
    val portOutOfRangeResult = validatePortInRange(localPort)
    if (portOutOfRangeResult != null) return portOutOfRangeResult

    // Check if there is a cyclic forwarding
    if (isFrontendCyclicForwarding(ports, localPort)) {
      return PortForwardingResult.CyclicForwardingError(localPort)
    }

    // Filter ports by type of forwarded port
    if (with(ForwardedPortsFilter) { ports.filterFrontendForwardedPorts(localPort) }.isNotEmpty()) {
      return PortForwardingResult.PortAlreadyForwarded(localPort)
    }

    return null
  }

  /**
   * Exposed ports need only the range check, so the list of existing ports plays no part here.
   */
  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    if (!forwardedPort.configuration.isExposedPort()) {
      throw IllegalArgumentException("${decryptString(-294907500 + 698, 294907500 - 3487, 1933030179384L.toInt())}${forwardedPort.configuration::class.simpleName}")
    }
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  /**
   * Forwarding is cyclic when a direct port and a reversed port forward to each other:
   * the target of each is the counterpart of the other.
   */
  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
  }

  /**
   * Pairs direct ports whose target is portNumber with reversed ports whose counterpart is
   * portNumber. If either list is empty, the method returns early before the second lookup or the
   * pairwise loop.
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directPorts.isEmpty()) return false

    val reversePorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversePorts.isEmpty()) return false

    directPorts.forEach { directPort ->
      reversePorts.forEach { reversePort ->
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) return true
      }
    }

    return false
  }

  /**
   * Swaps the roles used by isBackendCyclicForwarding: direct ports are matched on their
   * counterpart number and reversed ports on their target number.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directPorts.isEmpty()) return false

    val reversePorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reversePorts.isEmpty()) return false

    directPorts.forEach { directPort ->
      reversePorts.forEach { reversePort ->
        if (isPortsCauseCyclicForwarding(directPort, reversePort)) return true
      }
    }

    return false
  }

  /**
   * Both ends must cross over. A direct port with target 8080 and counterpart 3000 forms a cycle
   * with a reversed port whose target is 3000 and whose counterpart is 8080, but not with one
   * whose counterpart is 8081.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    if (directPort.targetPortNumber != reversePort.counterpartPortNumber) return false
    return directPort.counterpartPortNumber == reversePort.targetPortNumber
  }

  // Builds the encoded string table from its length-prefixed chunks
  private fun loadEncryptedStrings(): Array<String?> {
    // Two decoding passes fill one table: the second starts at the index returned by the first, so
    // their entries never overlap.
    val result = arrayOfNulls<String>(8)
    var count = decodeChunks("", 5, 82, result, 0)
    count = decodeChunks("", 67, 31, result, count)
    return result
  }

  /**
   * The first chunk's length comes from firstLength, and every later chunk is preceded by one
   * character holding its length. Each chunk is interned into consecutive slots from start, and
   * the next free index is returned. Empty data adds nothing.
   */
  private fun decodeChunks(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    if (data.isEmpty()) return count
    var length = firstLength
    var offset = 0
    while (true) {
      val chars = data.substring(offset, offset + length).toCharArray()
      for (i in chars.indices) {
        // The mask repeats every seven characters and restarts at each chunk, because i counts
        // from zero within the chunk.
        val mask = when (i % 7) {
          0 -> 55
          1 -> 73
          2 -> 61
          3 -> 1
          4 -> 77
          5 -> 55
          else -> 83
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      into[count++] = String(chars).intern()
      offset += length
      // Decoding stops once offset reaches the end of data. Otherwise the character at offset
      // gives the next chunk's length and is skipped.
      if (offset >= data.length) return count
      length = data[offset].code
      offset++
    }
  }

  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // Only the low 16 bits choose the slot, which must fall within the eight-entry tables.
    val slot = (index xor key xor 0xffffd670.toInt()) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    val shift = decryptionShifts[chars[0].code and 0xff]
    val mixed = seed xor key
    // Even and odd positions use separate keys, taken from the low and second bytes of seed xor
    // key.
    var evenKey = (mixed and 0xff) - shift
    // Wraps the difference into 0..255. For example, a low byte of 10 minus a shift of 30 gives
    // -20, which becomes 236.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // Rotates the key right by three bits within one byte, then mixes in the just-decoded
        // character. For example, a key of 1 becomes 32 before the xor, so each output character
        // affects the next character of the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Caching the interned result means repeated messages skip decoding and share a single string
    // instance.
    decryptedStrings[slot] = decoded
    return decoded
  }
}

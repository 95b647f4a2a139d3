/*
 * Pins down how validatePort judges a candidate port against ports already forwarded, and the
 * ForwardedPortsFilter lookups it relies on. A null result means the candidate is accepted.
 * Otherwise the PortForwardingResult names the offending number, so these expected values define
 * the range, clash and cycle rules.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.CyclicForwardingError
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortAlreadyForwarded
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortOutOfValidRange
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator.validatePort
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ForwardedPortValidatorTest {
  /**
   * Direct candidates clash with this mapping's first number 8080, and reversed candidates with
   * its second number 18080.
   */
  private val direct = ForwardedPort(PerClientDirectForwardedPort, 8080, 18080)
  /**
   * Mirrored: reversed candidates clash with 5005, and direct or global candidates with 15005.
   */
  private val reversed = ForwardedPort(PerClientReversedForwardedPort, 5005, 15005)
  private val ports = listOf(direct, reversed)

  @Test
  fun `direct, reversed and exposed ports are checked against range and the ports already forwarded`() {
    assertNull(validatePort(ports, ForwardedPort(GlobalForwardedPort, 9090, 9090)))
    // Only the first number is range-checked, and the error carries both the value and the range
    // 1..65535.
    assertEquals(PortOutOfValidRange(70000, 1..65535), validatePort(ports, ForwardedPort(GlobalForwardedPort, 70000, 1)))
    assertEquals(PortAlreadyForwarded(8080), validatePort(ports, ForwardedPort(PerClientDirectForwardedPort, 8080, 1)))
    // A global candidate is treated as direct, so 15005 clashes with the reversed mapping's second
    // number.
    assertEquals(PortAlreadyForwarded(15005), validatePort(ports, ForwardedPort(GlobalForwardedPort, 15005, 1)))

    assertNull(validatePort(ports, ForwardedPort(PerClientReversedForwardedPort, 8080, 1)))
    assertEquals(PortAlreadyForwarded(18080), validatePort(ports, ForwardedPort(PerClientReversedForwardedPort, 18080, 1)))
    assertEquals(PortAlreadyForwarded(5005), validatePort(ports, ForwardedPort(PerClientReversedForwardedPort, 5005, 1)))
    assertEquals(PortOutOfValidRange(0, 1..65535), validatePort(ports, ForwardedPort(PerClientReversedForwardedPort, 0, 1)))

    // Exposed ports are range-checked, but they are not reported as already forwarded, even on
    // 8080.
    assertNull(validatePort(ports, ForwardedPort(ExposedPort, 8080, 8080)))
    assertEquals(PortOutOfValidRange(65536, 1..65535), validatePort(ports, ForwardedPort(ExposedPort, 65536, 1)))
  }

  @Test
  fun `a port that a direct and a reversed port already forward both ways is cyclic`() {
    // The two mappings point 3000 and 4000 at each other, forming a loop.
    val cycle = listOf(ForwardedPort(GlobalForwardedPort, 3000, 4000), ForwardedPort(PerClientReversedForwardedPort, 4000, 3000))
    // 3000 is also the global mapping's first number, yet the cycle is reported instead of
    // PortAlreadyForwarded.
    assertEquals(CyclicForwardingError(3000), validatePort(cycle, ForwardedPort(PerClientDirectForwardedPort, 3000, 1)))
    assertEquals(CyclicForwardingError(4000), validatePort(cycle, ForwardedPort(PerClientReversedForwardedPort, 4000, 1)))
  }

  @Test
  fun `filters select ports by direction and by target or counterpart number`() = with(ForwardedPortsFilter) {
    val global = ForwardedPort(GlobalForwardedPort, 18080, 8080)
    val all = ports + global
    // Global mappings are grouped with direct ones, and list order is kept.
    assertEquals(listOf(direct, global), all.filterPortsByDirection(PortDirectionType.DIRECT))
    assertEquals(listOf(reversed), all.filterPortsByDirection(PortDirectionType.REVERSED))
    // Target matches a mapping's first number and counterpart matches its second, within one
    // direction: 18080 is the global's first number and the direct's second.
    assertEquals(listOf(global), all.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, 18080))
    assertEquals(listOf(direct), all.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, 18080))
    assertEquals(listOf(reversed), all.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, 15005))
    assertEquals(listOf(direct, global), all.filterFrontendForwardedPorts(18080) + all.filterBackendForwardedPorts(18080))
  }
}

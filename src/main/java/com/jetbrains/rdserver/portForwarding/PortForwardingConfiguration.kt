/*
 * Port numbers allowed for forwarding: 1 through 65535 inclusive.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange: IntRange = 1..65535
}

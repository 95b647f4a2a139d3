// Stand-in for the rd platform's forwarded-port types (host code): a port's configuration kind, its
// target port and the port on the other side.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

sealed interface PortConfiguration
object GlobalForwardedPort : PortConfiguration
object PerClientDirectForwardedPort : PortConfiguration
object PerClientReversedForwardedPort : PortConfiguration
object ExposedPort : PortConfiguration

class ForwardedPort(val configuration: PortConfiguration, val targetPortNumber: Int, val counterpartPortNumber: Int)

enum class PortDirectionType { DIRECT, REVERSED }

sealed class PortForwardingResult {
  data class PortOutOfValidRange(val port: Int, val validRange: IntRange) : PortForwardingResult()
  data class PortAlreadyForwarded(val port: Int) : PortForwardingResult()
  data class CyclicForwardingError(val port: Int) : PortForwardingResult()
}

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration is GlobalForwardedPort
fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration is PerClientDirectForwardedPort
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PerClientReversedForwardedPort

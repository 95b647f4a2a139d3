// Stand-in for the rd platform's port configuration checks (host code), in their extension form.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort(this)
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = isPerClientDirectForwardedPort(this)
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)
fun PortConfiguration.isExposedPort(): Boolean = this is ExposedPort

// Stand-in for the rd platform's wire statuses (host code).
package com.jetbrains.rd.platform.codeWithMe.connection

abstract class WireStatus

object ConnectingWireStatus : WireStatus()

object ConnectedWireStatus : WireStatus()

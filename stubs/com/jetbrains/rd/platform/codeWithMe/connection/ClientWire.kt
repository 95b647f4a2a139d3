// Stand-in for the rd platform's client connection (host code): one wire of a client, its handshake (none
// until the client has sent it) and its status.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.util.reactive.IPropertyView

class ClientWire(val id: String, val handshake: ClientHandshake?, val status: IPropertyView<WireStatus>)

class ClientHandshake(val details: HandshakeDetails?)

class HandshakeDetails(val isValid: Boolean, val password: String?)

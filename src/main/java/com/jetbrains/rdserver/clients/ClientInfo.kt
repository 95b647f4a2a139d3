package com.jetbrains.rdserver.clients

/** A connecting client: its name and the address it connects from. */
data class ClientInfo(val name: String, val address: String)

package com.jetbrains.rdserver.sshAgentProxy

import java.io.File
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.UUID

/** Agent endpoints on named pipes. Java cannot serve a named pipe by itself, so opening one fails. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID()

  override fun exists(key: String): Boolean = File(key).exists()

  override fun create(key: String): SshAgentIpc = object : SshAgentIpc {
    override val key: String = key
    override val isOpen: Boolean = false
    override val requesterProcessInfo: String? = null

    override fun open(): Unit = throw IOException("Cannot serve the named pipe $key")
    override fun accept(): SshAgentIpc.Streams = throw ClosedChannelException()
    override fun close() {}
    override fun cleanup() {}
  }
}

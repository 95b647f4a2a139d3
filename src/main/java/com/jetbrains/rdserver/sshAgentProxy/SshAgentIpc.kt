package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** A local endpoint SSH clients connect to as to their agent; [key] names it (a socket path or a pipe name). */
interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean
  /** Who made the last connection, as far as the endpoint can tell. */
  val requesterProcessInfo: String?

  fun open()

  /** Waits for the next connection; closing the endpoint ends the wait with a ClosedChannelException. */
  fun accept(): Streams

  /** Removes what the closed endpoint leaves behind. */
  fun cleanup()

  /** One connection; closing them closes it. */
  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val connection: Closeable) : Closeable {
    override fun close() = connection.close()
  }
}

/** Makes the agent endpoints of this system. */
interface SshAgentIpcFactory {
  fun generateKey(): String
  fun exists(key: String): Boolean
  fun create(key: String): SshAgentIpc
}

/*
 * Serves SSH agent endpoints as Unix domain sockets. A key is a socket path inside a fresh
 * temporary directory, and open binds the server there, so open must run before accept. Each
 * accept returns one connection's streams, and cleanup removes the socket file and its directory.
 */
package com.jetbrains.rdserver.sshAgentProxy

import jdk.net.ExtendedSocketOptions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

private const val SOCKET_DIRECTORY_PREFIX = "ssh-agent"

/** Agent endpoints on Unix domain sockets, each in a directory only this user may enter. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  /**
   * Gives a key such as <temp>/ssh-agent<random>/agent.sock, and the directory already exists when
   * the key is returned.
   */
  override fun generateKey(): String = Files.createTempDirectory(SOCKET_DIRECTORY_PREFIX).resolve("agent.sock").toString()

  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

  @Volatile
  override var requesterProcessInfo: String? = null

  override val isOpen: Boolean get() = server.isOpen

  override fun open() {
    // a reused key's directory went with its cleanup
    val directory = Path.of(key).parent
    if (Files.notExists(directory)) Files.createDirectory(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
    server.bind(UnixDomainSocketAddress.of(key))
  }

  override fun accept(): SshAgentIpc.Streams {
    val channel = server.accept()
    // If the peer's credentials can't be read, the info becomes null instead of the connection
    // failing.
    requesterProcessInfo = runCatching { channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().name }.getOrNull()
    return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel)
  }

  override fun close() = server.close()

  override fun cleanup() {
    val path = Path.of(key)
    Files.deleteIfExists(path)
    // Only a parent named with the prefix is deleted, so a key in another directory leaves that
    // directory alone; File.delete also leaves a directory that is not empty.
    path.parent?.takeIf { it.fileName.toString().startsWith(SOCKET_DIRECTORY_PREFIX) }?.toFile()?.delete()
  }
}

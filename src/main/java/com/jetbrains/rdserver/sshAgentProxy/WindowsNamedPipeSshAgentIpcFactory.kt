package com.jetbrains.rdserver.sshAgentProxy

import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.ClosedChannelException
import java.util.UUID

private const val BUFFER_SIZE = 8192

private val kernel32: Kernel32 get() = Kernel32.INSTANCE

private fun lastError(): IOException = IOException(Kernel32Util.formatMessageFromLastErrorCode(Native.getLastError()))

/** Agent endpoints on named pipes of this machine, one pipe instance a client. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID()

  // where no instance of the pipe is there, WaitNamedPipe fails at once with ERROR_FILE_NOT_FOUND
  override fun exists(key: String): Boolean =
    kernel32.WaitNamedPipe(key, WinBase.NMPWAIT_NOWAIT) || Native.getLastError() != WinError.ERROR_FILE_NOT_FOUND

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeAgentIpc(key)
}

private class WindowsNamedPipeAgentIpc(override val key: String) : SshAgentIpc {
  /** The instance the next client connects to; null once closed. */
  @Volatile
  private var listening: WinNT.HANDLE? = null

  @Volatile
  override var requesterProcessInfo: String? = null

  override val isOpen: Boolean get() = listening != null

  override fun open() {
    listening = createInstance()
  }

  override fun accept(): SshAgentIpc.Streams {
    val pipe = listening ?: throw ClosedChannelException()
    // a client that connected before the call, or came and went (its streams then end at once), is connected too
    val connected = kernel32.ConnectNamedPipe(pipe, null) ||
                    Native.getLastError().let { it == WinError.ERROR_PIPE_CONNECTED || it == WinError.ERROR_NO_DATA }
    synchronized(this) {
      if (listening !== pipe) throw ClosedChannelException()
      if (!connected) throw lastError()
      listening = createInstance()
    }
    val processId = WinDef.ULONGByReference()
    requesterProcessInfo = if (kernel32.GetNamedPipeClientProcessId(pipe, processId)) processId.value.toString() else null
    return SshAgentIpc.Streams(PipeInputStream(pipe), PipeOutputStream(pipe)) {
      kernel32.FlushFileBuffers(pipe)
      kernel32.DisconnectNamedPipe(pipe)
      kernel32.CloseHandle(pipe)
    }
  }

  @Synchronized
  override fun close() {
    val pipe = listening ?: return
    listening = null
    // a connection of our own ends a waiting ConnectNamedPipe
    val client = kernel32.CreateFile(key, WinNT.GENERIC_READ, 0, null, WinNT.OPEN_EXISTING, 0, null)
    if (client != WinBase.INVALID_HANDLE_VALUE) kernel32.CloseHandle(client)
    kernel32.CloseHandle(pipe)
  }

  // a named pipe is gone once the last handle of its instances is closed
  override fun cleanup() {}

  private fun createInstance(): WinNT.HANDLE {
    val mode = WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT or WinBase.PIPE_REJECT_REMOTE_CLIENTS
    val pipe = kernel32.CreateNamedPipe(key, WinBase.PIPE_ACCESS_DUPLEX, mode, WinBase.PIPE_UNLIMITED_INSTANCES, BUFFER_SIZE, BUFFER_SIZE, 0, null)
    if (pipe == WinBase.INVALID_HANDLE_VALUE) throw lastError()
    return pipe
  }
}

private class PipeInputStream(private val pipe: WinNT.HANDLE) : InputStream() {
  override fun read(): Int {
    val byte = ByteArray(1)
    return if (read(byte, 0, 1) < 0) -1 else byte[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    val buffer = ByteArray(len)
    val read = IntByReference()
    do {
      if (!kernel32.ReadFile(pipe, buffer, len, read, null)) {
        // the client has closed its end
        if (Native.getLastError() == WinError.ERROR_BROKEN_PIPE) return -1
        throw lastError()
      }
    } while (read.value == 0)
    System.arraycopy(buffer, 0, b, off, read.value)
    return read.value
  }
}

private class PipeOutputStream(private val pipe: WinNT.HANDLE) : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  // on a blocking pipe WriteFile returns once all bytes are written
  override fun write(b: ByteArray, off: Int, len: Int) {
    if (!kernel32.WriteFile(pipe, b.copyOfRange(off, off + len), len, IntByReference(), null)) throw lastError()
  }
}

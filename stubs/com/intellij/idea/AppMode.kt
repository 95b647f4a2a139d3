// Stand-in for the IDE platform's AppMode (host code): this program runs as the remote-development host.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = true
}

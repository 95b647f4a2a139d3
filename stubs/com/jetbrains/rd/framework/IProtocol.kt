// Stand-in for the rd library's protocol (host code): the connection's extensions, each created once.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

open class IProtocol(val name: String) {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(extensionClass: Class<T>, create: () -> T): T =
    extensionClass.cast(extensions.computeIfAbsent(extensionClass) { create() })
}

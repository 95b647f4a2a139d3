// Stand-in for the IDE platform's Disposer (host code): disposing a parent first disposes what was registered under it, latest first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic fun register(parent: Disposable, child: Disposable) = synchronized(children) {
    children.getOrPut(parent) { ArrayList() }.add(child)
  }

  @JvmStatic fun dispose(disposable: Disposable) {
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach { dispose(it) }
    disposable.dispose()
  }
}

// Stand-in for the rd platform's image cache of remote windows (host code): its listeners of dropped items.
package com.jetbrains.rd.platform.codeWithMe.lux

import java.util.concurrent.CopyOnWriteArrayList

class LuxImageCache {
  class Backend {
    private val removalListeners = CopyOnWriteArrayList<(List<Any>) -> Unit>()

    fun onItemsRemoved(listener: (List<Any>) -> Unit) {
      removalListeners += listener
    }
  }
}

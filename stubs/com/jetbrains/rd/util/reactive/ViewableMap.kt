// Stand-in for the rd library's viewable map (host code): listeners are told of each entry added and removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

enum class AddRemove { Add, Remove }

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, V>()
  private val listeners = CopyOnWriteArrayList<(AddRemove, K, V) -> Unit>()

  operator fun set(key: K, value: V) {
    // Setting a key to a value equal to its current one still tells listeners Remove then Add in
    // this stub, while the rd library's viewable map tells them nothing.
    map.put(key, value)?.let { old -> listeners.forEach { it(AddRemove.Remove, key, old) } }
    listeners.forEach { it(AddRemove.Add, key, value) }
  }

  fun remove(key: K): V? = map.remove(key)?.also { old -> listeners.forEach { it(AddRemove.Remove, key, old) } }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    map.forEach { (k, v) -> handler(AddRemove.Add, k, v) }
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }
}

// Stand-in for the rd library's addUnique (host code): a map entry that must be new and lasts for a lifetime.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "Key $key is already present" }
  lifetime.bracketIfAlive({ put(key, value) }) { remove(key) }
}

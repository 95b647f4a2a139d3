// Stand-in for the IDE platform's data sink and snapshot (host code): data providers put values, or lazy
// values, by key into a sink, where the first value put for a key stays; they read what is known so far from a snapshot.
package com.intellij.openapi.actionSystem

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun <T : Any> lazyNull(key: DataKey<T>)
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

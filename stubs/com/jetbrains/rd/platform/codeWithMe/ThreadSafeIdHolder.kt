// Stand-in for the rd platform's ThreadSafeIdHolder (host code): hands out one id per object, the same each time.
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Int>()
  private val next = AtomicInteger()

  fun getId(value: Any): Int = ids.computeIfAbsent(value) { next.incrementAndGet() }
}

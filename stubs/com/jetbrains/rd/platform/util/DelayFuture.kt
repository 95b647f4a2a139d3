// Stand-in for the rd platform's delayFuture (host code): a future completed once the delay has passed.
package com.jetbrains.rd.platform.util

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun delayFuture(delay: Duration): CompletableFuture<Void> =
  CompletableFuture.runAsync({}, CompletableFuture.delayedExecutor(delay.toMillis(), TimeUnit.MILLISECONDS))

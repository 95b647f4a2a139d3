// Stand-in for the IDE platform's request tracing (host code): times in nanoseconds on the client's clock,
// taken from the timestamp a request was sent with, and the tracer of remote-development spans.
package com.intellij.remoteDev.tracing

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer
import java.util.concurrent.TimeUnit

class RequestTelemetryData(timestamp: Long) {
  val delta: Long = currentTimeWithAdjustment(0) - timestamp

  fun deltaAdjustedTime(): Long = currentTimeWithAdjustment(delta)
}

fun currentTimeWithAdjustment(delta: Long): Long = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - delta

fun rdctTracer(): Tracer = GlobalOpenTelemetry.getTracer("rdct")

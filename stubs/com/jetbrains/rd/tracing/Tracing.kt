// Stand-in for the rd platform's tracing helpers (host code): a trace context carried in a model as W3C headers.
package com.jetbrains.rd.tracing

import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdTelemetry
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapGetter

private object MapGetter : TextMapGetter<Map<String, String>> {
  override fun keys(carrier: Map<String, String>): Iterable<String> = carrier.keys
  override fun get(carrier: Map<String, String>?, key: String): String? = carrier?.get(key)
}

val RdRequestHolder.remoteContext: Context
  get() = W3CTraceContextPropagator.getInstance().extract(Context.root(), telemetry?.entries.orEmpty(), MapGetter)

val Context.telemetryMap: Map<String, String>
  get() = HashMap<String, String>().also { map -> W3CTraceContextPropagator.getInstance().inject(this, map) { m, k, v -> m!![k] = v } }

fun Map<String, String>.toModel(): RdTelemetry = RdTelemetry(this)

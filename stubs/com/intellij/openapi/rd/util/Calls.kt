// Stand-in for the IDE platform's rd call helpers (host code): a suspending handler of a call, run for each request
// under the client id the request came with and in a lifetime that ends when the request is answered.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking

fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) = set { request ->
  val lifetime = LifetimeDefinition()
  try {
    runBlocking(ClientId.current.asContextElement()) { handler(lifetime, request) }
  }
  finally {
    lifetime.terminate()
  }
}

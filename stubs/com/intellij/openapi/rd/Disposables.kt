// Stand-in for the IDE platform's lifetime-to-disposable bridge (host code): a disposable that ends a lifetime
// nested in this one; it ends with this lifetime too.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createNestedDisposable(): Disposable {
  val nested = createNested()
  return Disposable { nested.terminate() }
}

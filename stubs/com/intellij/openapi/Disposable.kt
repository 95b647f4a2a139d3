// Stand-in for the IDE platform's Disposable (host code): something released by dispose().
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}

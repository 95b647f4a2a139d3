// Stand-in for the IDE platform's Disposable (host code).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}

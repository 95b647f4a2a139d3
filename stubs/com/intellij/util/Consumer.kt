// Stand-in for the IDE platform's Consumer (host code).
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}

// Stand-in for the rd platform's TreeTraverse (host code): a node and its ancestors, nearest first.
package com.jetbrains.rd.platform.util

object TreeTraverse {
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}

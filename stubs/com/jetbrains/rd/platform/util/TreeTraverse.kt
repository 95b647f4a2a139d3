// Stand-in for the rd platform's tree walking (host code).
package com.jetbrains.rd.platform.util

object TreeTraverse {
  // The root's descendants, depth first, the root itself left out
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  // A node and its ancestors, nearest first
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}

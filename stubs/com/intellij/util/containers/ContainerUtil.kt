// Stand-in for the IDE platform's ContainerUtil (host code): a set that holds its elements weakly.
package com.intellij.util.containers

import java.util.Collections
import java.util.WeakHashMap

object ContainerUtil {
  @JvmStatic fun <T> createWeakSet(): MutableSet<T> = Collections.newSetFromMap(WeakHashMap())
}

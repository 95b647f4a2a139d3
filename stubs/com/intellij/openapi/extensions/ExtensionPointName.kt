// Stand-in for the IDE platform's ExtensionPointName (host code): the extensions registered for a point.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: MutableList<T> = CopyOnWriteArrayList()

  /** The first extension the predicate takes; an extension that fails is logged and skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull {
    try {
      predicate(it)
    }
    catch (e: Exception) {
      Logger.getInstance(name).error(e)
      false
    }
  }
}

// Stand-in for the IDE platform's SmartList (host code): a list, optionally made with its first element.
package com.intellij.util

class SmartList<E>() : ArrayList<E>() {
  constructor(element: E) : this() {
    add(element)
  }
}

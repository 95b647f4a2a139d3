// Stand-in for the embedded browser API's out-parameters (host code): a value the callee sets.
package org.cef.misc

class IntRef(private var value: Int = 0) {
  fun get(): Int = value
  fun set(value: Int) { this.value = value }
}

class StringRef

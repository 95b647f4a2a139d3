// Stand-in for org.jetbrains.annotations (excluded from the Kotlin standard library): marker annotations only.
package org.jetbrains.annotations

annotation class Nls
annotation class TestOnly

class ApiStatus {
  annotation class Experimental
  annotation class Internal
}

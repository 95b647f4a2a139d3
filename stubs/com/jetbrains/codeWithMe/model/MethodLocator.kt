// Stand-in for the hidden method lookup (host code): calls kept behind numbers; it resolves nothing and throws.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodLocator {
  @JvmStatic fun emptyArguments(): Array<Any?> = arrayOf()

  @JvmStatic fun locate(methodKey: Long, seed: Long): Method =
    throw UnsupportedOperationException("Hidden method $methodKey is not available")
}

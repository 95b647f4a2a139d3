// Stand-in for the protocol's hidden method lookup (host code): the calls behind its numbers are hidden, so it resolves nothing.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodResolver {
  fun resolveMethod(key: Long, seed: Long): Method = throw NoSuchMethodException("hidden method $key")
  fun invocationArguments(): Array<Any?> = throw NoSuchMethodException("hidden arguments")
}

// Stand-in for the rd platform's PlatformSplitBundle (host code): a bundle without its resources gives back the key.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}

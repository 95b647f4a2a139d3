// Stand-in for the IDE platform's PlatformUtils (host code): which IDE this host is; the stand-in host is a generic one.
package com.intellij.util

object PlatformUtils {
  @JvmStatic fun isCLion(): Boolean = false
  @JvmStatic fun isAppCode(): Boolean = false
}

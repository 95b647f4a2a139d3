// Stand-in for the IDE platform's ExceptionUtil (host code): a throwable's stack trace as text.
package com.intellij.util

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
  @JvmStatic fun getThrowableText(t: Throwable): String = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}

// Stand-in for the IDE platform's logger (host code): writes its messages to stderr; debug and trace are off.
package com.intellij.openapi.diagnostic

open class Logger(val category: String) {
  /**
   * Debug and trace are never enabled here, unlike the platform, where the log configuration
   * decides.
   */
  open val isDebugEnabled: Boolean get() = false
  open val isTraceEnabled: Boolean get() = false

  fun debug(message: String, t: Throwable? = null) { if (isDebugEnabled) log("DEBUG", message, t) }
  fun trace(message: String) { if (isTraceEnabled) log("TRACE", message, null) }
  fun trace(t: Throwable) { if (isTraceEnabled) log("TRACE", t.toString(), t) }
  fun info(message: String, t: Throwable? = null) = log("INFO", message, t)
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.toString(), t)
  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)
  fun error(t: Throwable) = log("ERROR", t.toString(), t)

  fun assertTrue(value: Boolean, message: String): Boolean {
    if (!value) error(message, AssertionError(message))
    return value
  }

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }

/**
 * Every failure is logged, cancellations included; the platform's version rethrows cancellation
 * instead.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? =
  onFailure { logger.error(it) }.getOrNull()

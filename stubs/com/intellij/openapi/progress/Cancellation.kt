// Stand-in for the IDE platform's cancellation (host code): nothing here is cancelled, so a non-cancelable section has nothing to hold off.
package com.intellij.openapi.progress

object Cancellation {
  @JvmStatic fun withNonCancelableSection(): AutoCloseable = AutoCloseable { }
}

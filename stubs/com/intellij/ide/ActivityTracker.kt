// Stand-in for the IDE platform's ActivityTracker (host code): counts user and client activity.
package com.intellij.ide

class ActivityTracker {
  private var count = 0

  fun inc() {
    count++
  }

  companion object {
    private val instance = ActivityTracker()
    @JvmStatic fun getInstance(): ActivityTracker = instance
  }
}

// Stand-in for the IDE platform's IdleTracker (host code): remembers when the IDE was last active.
package com.intellij.ide

class IdleTracker {
  private var lastActivity = System.currentTimeMillis()

  fun restartIdleTimer() {
    lastActivity = System.currentTimeMillis()
  }
}

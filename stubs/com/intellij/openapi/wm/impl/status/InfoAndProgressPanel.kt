// Stand-in for the IDE platform's status bar progress panel (host code): the client property of its fake balloons.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  @JvmField val FAKE_BALLOON: Any = Any()
}

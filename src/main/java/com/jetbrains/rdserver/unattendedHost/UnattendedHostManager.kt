package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service

/** Whether this IDE was started unattended: with no local user, serving remote clients only. The host registers it. */
class UnattendedHostManager(val isUnattendedMode: Boolean) {
  companion object {
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().service<UnattendedHostManager>()
  }
}

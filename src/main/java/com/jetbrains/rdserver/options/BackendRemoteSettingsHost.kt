package com.jetbrains.rdserver.options

object BackendRemoteSettingsHost {
  // Client property set on the root pane of a window that hosts remote settings
  const val SETTINGS_HOST_WINDOW_KEY: String = "BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW"
}

// INTERIM, drop when issue 5 (component conversion) is merged; see Issue5Interim.kt.
@file:Suppress("PackageDirectoryMismatch")

package com.jetbrains.rdserver.options

object BackendRemoteSettingsHost {
  val SETTINGS_HOST_WINDOW_KEY: Any get() = TODO("issue 5")
}

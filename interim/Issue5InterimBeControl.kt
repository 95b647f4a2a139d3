// INTERIM, drop when issue 5 (component conversion) is merged; see Issue5Interim.kt.
@file:Suppress("PackageDirectoryMismatch")

package com.jetbrains.ide.model.uiautomation

open class BeControl

// INTERIM, drop when issue 5 (component conversion) is merged: declarations of its pieces that lux calls, so that
// lux builds before it; they throw. BeControl stands for the host's generated UI model.
@file:Suppress("PackageDirectoryMismatch", "UNUSED_PARAMETER")

package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

enum class BeConversionContext { LUX }

class TrackOptions(val session: ClientAppSession, val context: BeConversionContext)

fun toBeModel(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = TODO("issue 5")

package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService

/** The font layout service of the remote-development host; it takes the place of [delegate] */
class LuxFontLayoutService(private val delegate: FontLayoutService) : FontLayoutService()

/*
 * Provides a logger for the CEF package and converts a frame model into a CefFrame.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

internal val LOG = Logger.getInstance("#com.jetbrains.rdserver.cef")

fun RdCefFrame.fromModel(): CefFrame = CefFrame(identifier, url)

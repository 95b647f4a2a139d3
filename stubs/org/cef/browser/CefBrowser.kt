// Stand-in for the embedded browser API's browser and frame (host code): plain values.
package org.cef.browser

open class CefBrowser(val identifier: Int)

class CefFrame(val identifier: String, val url: String)

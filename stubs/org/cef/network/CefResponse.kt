// Stand-in for the embedded browser API's response (host code): status, mime type and headers.
package org.cef.network

class CefResponse {
  var status: Int = 0
  var mimeType: String? = null
  val headers = HashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite) headers[name] = value else headers.putIfAbsent(name, value)
  }
}

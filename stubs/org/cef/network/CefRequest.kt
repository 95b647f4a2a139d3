// Stand-in for the embedded browser API's request (host code): url, method, headers and post data.
package org.cef.network

class CefRequest(val url: String, val method: String, private val headers: Map<String, String>, val postData: CefPostData?) {
  fun getHeaderMap(headerMap: MutableMap<String, String>) { headerMap.putAll(headers) }
}

class CefPostData(val bytes: ByteArray)

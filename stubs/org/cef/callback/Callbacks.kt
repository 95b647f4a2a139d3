// Stand-in for the embedded browser API's callbacks (host code): a query's answer, a request going on.
package org.cef.callback

interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

interface CefCallback {
  fun Continue()
}

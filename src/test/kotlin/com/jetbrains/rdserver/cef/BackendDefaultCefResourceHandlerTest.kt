/*
 * Runs a local JDK HttpServer and fetches one resource through BackendDefaultCefResourceHandler.
 * The handler is used in CEF's order: processRequest, then getResponseHeaders, then readResponse
 * until it returns false. The server records what reached it, so the test checks both the
 * forwarded request and the response read back.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class BackendDefaultCefResourceHandlerTest {
  @Test
  fun `a resource is fetched from the server and read back`() {
    var seen = ""
    // Port 0 lets the system pick a free port, which is read back for the URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/r") { exchange ->
      seen = exchange.requestMethod + " " + exchange.requestHeaders.getFirst("X-Test") + " " + exchange.requestBody.readAllBytes().decodeToString()
      val body = "hello".toByteArray()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.sendResponseHeaders(201, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val handler = BackendDefaultCefResourceHandler()
      var continued = false
      val callback = object : CefCallback {
        // The handler calls Continue to signal that the response is ready for getResponseHeaders.
        override fun Continue() { continued = true }
      }
      val url = "http://127.0.0.1:${server.address.port}/r"
      assertTrue(handler.processRequest(CefRequest(url, "POST", mapOf("X-Test" to "h"), CefPostData("data".toByteArray())), callback))
      assertTrue(continued)

      val response = CefResponse()
      val length = IntRef()
      handler.getResponseHeaders(response, length, StringRef())
      // The mime type loses its charset part, "text/plain; charset=utf-8" becoming "text/plain",
      // and the length is the 5 bytes of "hello".
      assertEquals(listOf(201, "text/plain", 5), listOf(response.status, response.mimeType, length.get()))
      assertEquals("POST h data", seen)

      val buffer = ByteArray(64)
      val read = IntRef()
      assertTrue(handler.readResponse(buffer, buffer.size, read, callback))
      assertEquals("hello", buffer.decodeToString(0, read.get()))
      // Once the body has been read, the next read returns false to end the response.
      assertFalse(handler.readResponse(buffer, buffer.size, read, callback))
    } finally {
      server.stop(0)
    }
  }
}

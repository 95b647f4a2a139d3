/*
 * Checks that BackendCefMessageRouter asks its handlers in order and turns the callback answer
 * into a success or failure result. The handlers answer on another thread, and handleQuery's
 * result still reflects that answer. When no handler takes a query, a fixed failure comes back.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.concurrent.thread

class BackendCefMessageRouterTest {
  /**
   * Records which handler was asked and the frame URL it saw, in asking order.
   */
  private val asked = mutableListOf<String>()

  // Takes the requests starting with its prefix and answers them from another thread.
  private fun handler(name: String, prefix: String) = object : CefMessageRouterHandler {
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
      asked.add("$name ${frame.url}")
      if (!request.startsWith(prefix)) return false
      // A request ending in "!" fails with code 7; any other request succeeds with the handler's
      // name in front of it.
      thread { if (request.endsWith("!")) callback.failure(7, "$name no") else callback.success("$name $request") }
      return true
    }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {}
  }

  @Test
  fun `a query is answered by the first handler that takes it`() = runBlocking {
    val router = BackendCefMessageRouter(null)
    val browser = CefBrowser(1)
    val a = handler("a", "")
    router.addHandler(a, false)
    // The handler added with true is asked before the earlier one, as the first asked list shows.
    router.addHandler(handler("b", "b"), true)
    fun query(request: String) = RdCefQuery(1, request, false, RdCefFrame("f", "u"))

    // "x" does not start with "b", so b declines and a takes it.
    assertEquals(RdCefQuerySuccess("a x"), router.handleQuery(browser, query("x")))
    assertEquals(listOf("b u", "a u"), asked)
    assertEquals(RdCefQuerySuccess("b by"), router.handleQuery(browser, query("by")))
    assertEquals(RdCefQueryFailure(7, "a no"), router.handleQuery(browser, query("x!")))

    router.removeHandler(a)
    asked.clear()
    // With a removed and b declining, the result is failure code -1 with no message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query("x")))
    assertEquals(listOf("b u"), asked)
  }
}

/*
 * Checks that once MyModelListener binds the request-response model of a client's protocol,
 * requests fired on it reach BackendAsyncRequestExecutor on the event thread. The session gets the
 * protocol, executor and markup suppressors as services. A listener on
 * BackendClientOperationListener.TOPIC logs each before and after callback into a blocking queue,
 * and the test thread drains that queue.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendAsyncRequestExecutorTest {
  private class Open : RdRequest()
  private class Close : RdRequest()

  @Test
  fun `the bound model hands each batch to the executor on the event thread, one at a time`() {
    val session = ClientAppSession(ClientId("guest-1"), "guest", false, true)
    session.registerService(IProtocol::class.java, IProtocol("guest"))
    session.registerService(BackendAsyncRequestExecutor::class.java, BackendAsyncRequestExecutor(session))
    session.registerService(BackendMarkupSuppressors::class.java, BackendMarkupSuppressors())
    val lifetime = LifetimeDefinition()
    val seen = LinkedBlockingQueue<String>()
    application.messageBus.subscribe(lifetime, BackendClientOperationListener.TOPIC, object : BackendClientOperationListener {
      override fun beforeClientOperation(session: ClientAppSession, name: String) = record("before", name)
      override fun afterClientOperation(session: ClientAppSession, name: String) = record("after", name)
      // Each entry records the callback, the operation name, whether it ran on the event dispatch
      // thread and the client id in effect.
      fun record(what: String, name: String) = seen.put("$what $name ${EventQueue.isDispatchThread()} ${ClientId.current.value}")
    })
    val parent = session.protocol.documentsOperationModel
    val model = parent.requestResponseModel

    BackendAsyncRequestExecutor.MyModelListener().extensionCreated(lifetime, session, parent, model)
    /**
     * extensionCreated marks the model as bound on the backend side.
     */
    assertTrue(model.backendBound.value)
    /**
     * Both batches are fired under the session's client id, which the callbacks are expected to
     * see.
     */
    ClientId.withClientId(session.clientId) {
      model.requestsWithTime.fire(RdRequests(listOf(RdRequestHolder(Open(), 1)), 0))
      model.requestsWithTime.fire(RdRequests(listOf(RdRequestHolder(Close(), 2)), 0))
    }

    /**
     * Each poll waits up to ten seconds and yields null on timeout, so a missing callback shows up
     * as null in the compared list.
     */
    val events = List(4) { seen.poll(10, TimeUnit.SECONDS) }
    lifetime.terminate()
    /**
     * The after entry for Open precedes the before entry for Close, so the second batch starts
     * only after the first has finished.
     */
    assertEquals(listOf("before Open true guest-1", "after Open true guest-1", "before Close true guest-1", "after Close true guest-1"), events)
  }
}

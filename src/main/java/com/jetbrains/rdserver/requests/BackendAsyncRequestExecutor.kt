/*
 * Runs the requests that a client sends through the request/response model and sends the responses
 * back. A request batch arrives through the subscription made in bindWithModel and runs on the
 * event dispatch thread under a mutex shared by every executor. Each request goes to its delegate
 * inside an accumulating patch session and a tracing span. The outcome becomes a success, retry or
 * failure response, and the responses are fired back together. The id of each finished request is
 * stored in a state flow, which awaitRequest suspends on. invokeLocated supplies values through
 * runtime method lookup, and StringCipher with unpackStrings supplies the text used in messages
 * and span attributes.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ActivityTracker
import com.intellij.ide.IdleTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.intellij.remoteDev.tracing.currentTimeWithAdjustment
import com.intellij.remoteDev.tracing.rdctTracer
import com.intellij.util.application
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.MethodLocator
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.PatchEngineFailedException
import com.jetbrains.rd.ide.requests.PatchEngineRetryException
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.tracing.remoteContext
import com.jetbrains.rd.tracing.telemetryMap
import com.jetbrains.rd.tracing.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * One instance per client session, obtained from the session's services through getInstance. All
 * executors share the companion mutex, so batches from different sessions never run interleaved.
 */
class BackendAsyncRequestExecutor(private val session : ClientAppSession) {

    /**
     * Starts at -1 and is set to the id of each request as it finishes, whether it succeeded,
     * failed or was retried. It holds the most recent id, not the largest one seen.
     */
    private val _lastProcessedRequest : MutableStateFlow<Long> = MutableStateFlow(-1L)

    /**
     * Suspends until the flow's value is at least requestId. With the initial -1, a requestId of 0
     * waits for the first finished request, while any negative id returns at once.
     */
    suspend fun awaitRequest(requestId: Long) {
        _lastProcessedRequest.first { it >= requestId }
    }

    class MyModelListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {

        /**
         * Called when the request/response model extension is created for a session. It binds that
         * session's executor to the model for the extension's lifetime.
         */
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: DocumentsOperationModel, model: RequestResponseModel) {
            getInstance(session).bindWithModel(lifetime, model)
        }
    }

    /**
     * Each RdRequests value fired on requestsWithTime is handled in a suspending handler that
     * keeps the client id. The handler holds the shared mutex for the whole batch, so a batch that
     * suspends (for example in awaitNoPatches) still cannot overlap another.
     */
    private fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
        model.requestsWithTime.adviseSuspendPreserveClientId(lifetime) { requests ->
            mutex.withLock {
                executeRequests(requests)
            }
        }
        // Set only after the handler has been advised, so anyone watching backendBound sees the
        // subscription already in place.
        model.backendBound.set(true)
    }

    /**
     * Runs one batch and fires exactly one RdResponses, holding one response per request in list
     * order. It returns normally and fires nothing only when an exception escapes executeRequest
     * or the listeners.
     */
    private suspend fun executeRequests(reqList: RdRequests) {
        // Every decrypt call below gets only the low 32 bits of this seed through toInt(), while
        // invokeLocated gets the full Long.
        val seed = 3959393990530L
        val data = RequestTelemetryData(reqList.timestamp)
        val list = reqList.requests
        ThreadingAssertions.assertEventDispatchThread()
        // This lifetime is shared by every request in the batch through the context. Terminating
        // it in the outer finally ends the markup suppression and whatever the requestExecuted
        // listeners bound to it.
        val requestGroupLifetime = LifetimeDefinition()
        try {
            val context = RequestExecutionContext(session, data, requestGroupLifetime.lifetime)
            // A single request gets a name from debugString for the operation listeners, while a
            // batch gets one fixed name.
            val batch = list.size > 1
            val nameForTelemetry: String = if (batch) strings.decrypt(565829190 + 9044, 565829190 + 20888, seed.toInt()) else debugString(list.single())
            val operationListenerPublisher = application.messageBus
                .syncPublisher(BackendClientOperationListener.TOPIC)

            // afterClientOperation is always paired with this call by the finally below, even when
            // a request throws.
            operationListenerPublisher.beforeClientOperation(session, nameForTelemetry)
            try {
                // Global markup suppression lasts for the group lifetime, so it covers every
                // request in the batch.
                BackendMarkupSuppressors.getInstance(context.appSession).globalSuppressor
                    .suppress(context.lifetime, strings.decrypt(565829190 + 9045, 565829190 + 35846, seed.toInt()))
                // Only the single-request path hands a successful patch to the patch handler
                // registry before replying. Batches fire their results without that step.
                if (!batch) {
                    // inBatch is false here, so a retry exception becomes an RdRetryResponse and
                    // is not turned into an empty success.
                    val response = executeRequest(context, list.single(), false)
                    if (response is RdSuccessResponse) {
                        val patch = response.patch
                        if (patch != null) {
                            val patchContext = BackendRdPatchContext(session, patch)
                            BackendRdPatchHandlerRegistry.getInstance().update(patch.expectedItemVersions, patchContext)
                        }
                    }
                    // The reply goes to the session's own requestResponseModel and is stamped with
                    // data.deltaAdjustedTime(), which is computed from the timestamp the batch
                    // arrived with.
                    session.protocol.documentsOperationModel.requestResponseModel.responsesWithTime
                        .fire(RdResponses(SmartList<RdResponse>(response), data.deltaAdjustedTime()))
                }
                else {
                    // A Long from a located method is taken before the loop and again inside the
                    // trace block. The difference divided by 1e6 is logged, for example 2500000
                    // becomes 2.5.
                    val startTime = invokeLocated(-5321894673712757338L, seed, null) as Long
                    val results = SmartList<RdResponse>()
                    // Listeners are told before any request in the batch runs and get the group
                    // lifetime, which ends when the batch is done.
                    application.messageBus.syncPublisher(BackendRequestsListener.TOPIC)
                        .requestExecuted(session, context.lifetime)
                    for (request in list) {
                        // inBatch is true, so a retry exception yields a success with no patch,
                        // and the remaining requests still run.
                        val result = executeRequest(context, request, true)
                        results.add(result)
                    }
                    // The lambda runs only when trace logging is enabled, so the second located
                    // call happens only then.
                    logger.trace {
                        val size = list.size
                        val now = invokeLocated(-5321894673712757338L, seed, null) as Long
                        strings.decrypt(565829190 + 9042, 565829190 + 32190, seed.toInt()) + size +
                            strings.decrypt(565829190 + 9043, 565829190 + 21461, seed.toInt()) + (now - startTime) / 1e6
                    }

                    val responses = RdResponses(results, data.deltaAdjustedTime())
                    session.protocol.documentsOperationModel.requestResponseModel.responsesWithTime.fire(responses)
                }
            }
            finally {
                operationListenerPublisher.afterClientOperation(session, nameForTelemetry)
            }
        }
        finally {
            requestGroupLifetime.terminate()
        }
    }

    /**
     * Never throws for failures inside its try. Every such failure is mapped to a response for
     * request.requestId, and the processed-request flow is updated in the finally.
     */
    private suspend fun executeRequest(
        context: RequestExecutionContext,
        request: RdRequestHolder,
        inBatch: Boolean
    ): RdResponse {
        val seed = 64342346400843L
        // Called before the try, so an exception here is not mapped to a response and leaves
        // executeRequests without firing anything.
        context.appSession.engine.awaitNoPatches()
        val methodName = debugString(request)
        logger.trace { strings.decrypt(558620340 + 21438, 558620340 + 16047, seed.toInt()) + methodName }

        val startTime = invokeLocated(-8796112948008782225L, seed, null) as Long
        val telemetryData = context.requestTelemetryData
        val remoteContext = request.remoteContext
        return try {
            ActivityTracker.getInstance().inc()
            // getServiceIfCreated restarts the idle timer only if that service already exists; it
            // never creates it.
            ApplicationManager.getApplication()?.getServiceIfCreated(IdleTracker::class.java)?.restartIdleTimer()
            // A request type with no delegate throws here. The general Throwable clause catches
            // it, logs it as an error and returns a failure response.
            val processor = BackendAsyncRequestDelegates.getDelegate(request.request)
                ?: throw IllegalStateException(strings.decrypt(558620340 + 21437, 558620340 + 40913, seed.toInt()) +
                    request::class.simpleName + strings.decrypt(558620340 + 21436, -558620340 - 10292, seed.toInt()) +
                    request.requestId)
            val spanName = strings.decrypt(558620340 + 21443, 558620340 + 31314, seed.toInt()) + processor.description
            val delta = telemetryData.delta
            // The adjusted time is used in nanoseconds, both as the span's start timestamp and as
            // an attribute. The same delta is used for the end time in the finally.
            val currentTime = currentTimeWithAdjustment(delta)
            // The span's parent is the remote context carried by the request, so it joins the
            // client's trace.
            val span = rdctTracer().spanBuilder(spanName)
                .setSpanKind(SpanKind.SERVER)
                .setParent(remoteContext)
                .setAttribute(strings.decrypt(558620340 + 21442, -558620340 - 19026, seed.toInt()), currentTime)
                .setStartTimestamp(currentTime , TimeUnit.NANOSECONDS)
                .startSpan()
            try {
                val engine = context.appSession.engine
                val sessionName = strings.decrypt(558620340 + 21440, -558620340 - 33278, seed.toInt()) + methodName
                engine.softAssertThereIsNoActivePatch(strings.decrypt(558620340 + 21447, 558620340 + 13163, seed.toInt()))
                // An already active patch means the request is not executed and no patch is sent
                val patch = if (engine.hasActivePatch) null else {
                    try {
                        engine.openAccumulatingSession(false, sessionName).use { token ->
                            val lookup = invokeLocated(-8730156089945611463L, seed, null)
                            // The value returned by the first located call is the target of the
                            // second, and the Class that comes back names the logger for processor
                            // errors.
                            val processorLogger = Logger.getInstance(invokeLocated(-8703040655109049732L, seed, lookup) as Class<*>)
                            // Anything processor.execute throws is caught and logged here. The
                            // request still gets a success response with whatever the session
                            // accumulated, and the catch clauses below only see exceptions from
                            // the rest of the try block.
                            runCatching {
                                processor.execute(context, token.session.changeScope, request.request)
                            }.getOrLogException(processorLogger)
                            // The patch is read inside use, before the token is closed.
                            token.session.patch
                        }
                    }
                    finally {
                        // Sessions left open by the processor are closed here
                        if (engine.hasActivePatch) {
                            // Reported as an error, then each remaining session is closed one at a
                            // time until none is active, each with a reason ending in sessionName.
                            Logger.getInstance(PatchEngine::class.java)
                                .error(strings.decrypt(558620340 + 21444, 558620340 + 12937, seed.toInt()))
                            while (engine.hasActivePatch) {
                                engine.closeCurrentSession(strings.decrypt(558620340 + 21451, 558620340 + 9510, seed.toInt()) + sessionName)
                            }
                        }
                    }
                }
                // The span is added to the current context without being made current, so its
                // identifiers travel in the response's telemetry map.
                val telemetryContext = Context.current().with(span)
                RdSuccessResponse(patch, request.requestId, telemetryContext.telemetryMap.toModel())
            }
            finally {
                val endTime = currentTimeWithAdjustment(delta)
                // The end-time and delta attributes are set and the span is ended even when the
                // body threw, so each started span is closed.
                span.setAttribute(strings.decrypt(558620340 + 21423, 558620340 + 29022, seed.toInt()), endTime)
                span.setAttribute(strings.decrypt(558620340 + 21422, 558620340 + 29888, seed.toInt()), delta)
                span.end(endTime, TimeUnit.NANOSECONDS)
            }
        } catch (e: PatchEngineRetryException) {
            // In a batch, a retry becomes an empty success so the batch's replies stay one per
            // request. A single request tells the client to retry.
            if (inBatch) RdSuccessResponse(null, request.requestId)
            else RdRetryResponse(e.message, null, request.requestId)
        } catch (e : PatchEngineFailedException) {
            RdFailureResponse(e.message, request.requestId)
        }
        catch (e : Throwable) {
            // Cancellation is treated as a reason to retry: it is only traced and is not reported
            // as an error. Any other Throwable is logged as an error and returned as a failure
            // with its stack text.
            if (e is ProcessCanceledException || e is CancellationException) {
                val failureText = ExceptionUtil.getThrowableText(e)
                logger.trace {
                    strings.decrypt(558620340 + 21428, -558620340 - 12437, seed.toInt()) + methodName +
                        strings.decrypt(558620340 + 21435, 558620340 + 24475, seed.toInt()) + ClientId.current +
                        strings.decrypt(558620340 + 21434, -558620340 - 11703, seed.toInt()) + failureText
                }
                RdRetryResponse(failureText, null, request.requestId)
            }
            else {
                val failureText = ExceptionUtil.getThrowableText(e)
                logger.error(e)
                RdFailureResponse(failureText, request.requestId)
            }
        }
        finally {
            // Runs on every path out of the try, so awaitRequest callers are released even for
            // failed or retried requests.
            _lastProcessedRequest.value = request.requestId
            logger.trace {
                val now = invokeLocated(-8796112948008782225L, seed, null) as Long
                strings.decrypt(558620340 + 21424, -558620340 - 12959, seed.toInt()) + methodName +
                    strings.decrypt(558620340 + 21431, -558620340 - 15544, seed.toInt()) + (now - startTime) / 1e6 +
                    strings.decrypt(558620340 + 21430, 558620340 + 17316, seed.toInt()) + ClientId.current
            }
        }
    }

    companion object {
        /**
         * Fails with an IllegalStateException naming the session when the session has no executor
         * service.
         */
        fun getInstance(session: ClientAppSession): BackendAsyncRequestExecutor {
            val seed = 55753988641261L
            return session.getService(BackendAsyncRequestExecutor::class.java)
                ?: throw IllegalStateException(companionStrings.decrypt(1018151760 + 23612, 1018151760 + 33144, seed.toInt()) + session)
        }

        /**
         * Decrypts the message text used by instance code. The companion has its own table and
         * mask in companionStrings.
         */
        private val strings = StringCipher(
            unpackStrings(37, intArrayOf(33, 6, 22, 107, 112, 38, 24),
                EncryptedSegment("", 7, 108),
                EncryptedSegment("", 29, 30)),
            intArrayOf(
                242, 218, 19, 206, 229, 158, 28, 190, 51, 203, 255, 227, 66, 83, 53, 38,
                221, 150, 43, 187, 105, 55, 183, 108, 2, 73, 23, 153, 127, 20, 167, 254,
                159, 138, 59, 136, 191, 129, 9, 244, 152, 228, 41, 34, 107, 235, 114, 154,
                168, 17, 245, 220, 84, 82, 181, 106, 102, 63, 52, 236, 95, 145, 193, 209,
                173, 77, 139, 123, 197, 130, 57, 147, 61, 15, 24, 247, 140, 251, 148, 96,
                180, 22, 175, 26, 143, 205, 225, 119, 65, 88, 27, 172, 35, 223, 32, 239,
                135, 249, 169, 85, 185, 0, 115, 110, 109, 226, 182, 71, 146, 243, 81, 54,
                8, 142, 92, 103, 91, 176, 10, 104, 240, 133, 5, 39, 118, 58, 163, 47,
                79, 42, 87, 112, 67, 188, 141, 111, 155, 224, 48, 207, 94, 217, 86, 125,
                156, 179, 18, 75, 200, 76, 204, 64, 132, 234, 241, 70, 44, 137, 99, 16,
                98, 120, 60, 131, 174, 100, 252, 210, 7, 93, 216, 219, 122, 161, 253, 151,
                189, 134, 128, 230, 68, 6, 144, 50, 46, 126, 212, 31, 246, 149, 164, 162,
                238, 201, 213, 62, 40, 215, 121, 208, 237, 157, 113, 248, 80, 196, 30, 192,
                170, 72, 25, 116, 14, 69, 233, 178, 186, 124, 165, 160, 89, 198, 231, 1,
                117, 202, 36, 13, 90, 45, 211, 56, 12, 194, 184, 250, 171, 177, 74, 3,
                33, 101, 195, 214, 49, 21, 78, 11, 166, 29, 199, 4, 37, 97, 222, 232),
            0xffffb638.toInt())

        private val companionStrings = StringCipher(
            unpackStrings(2, intArrayOf(1, 84, 112, 39, 9, 30, 78),
                EncryptedSegment("", 7, 90)),
            intArrayOf(
                234, 64, 180, 37, 101, 9, 133, 78, 245, 88, 24, 77, 82, 230, 225, 170,
                107, 145, 160, 186, 136, 80, 6, 122, 38, 219, 120, 141, 162, 167, 215, 156,
                8, 227, 67, 252, 238, 119, 50, 201, 253, 81, 165, 164, 36, 97, 176, 126,
                195, 55, 60, 158, 254, 237, 204, 28, 76, 171, 143, 61, 0, 34, 192, 56,
                111, 108, 222, 249, 5, 1, 226, 10, 161, 184, 157, 150, 166, 57, 191, 243,
                26, 95, 16, 223, 183, 146, 213, 100, 85, 44, 224, 103, 127, 247, 123, 74,
                216, 175, 118, 159, 197, 148, 4, 94, 110, 240, 48, 178, 255, 29, 53, 49,
                128, 31, 218, 151, 58, 239, 174, 19, 79, 163, 241, 35, 62, 13, 87, 232,
                42, 202, 203, 15, 70, 149, 235, 199, 84, 59, 46, 3, 114, 210, 105, 251,
                153, 124, 71, 205, 244, 91, 200, 187, 135, 45, 25, 236, 7, 207, 190, 43,
                231, 93, 112, 139, 168, 33, 212, 117, 99, 217, 155, 142, 52, 125, 185, 116,
                147, 248, 14, 17, 73, 68, 152, 51, 169, 22, 228, 47, 134, 233, 40, 172,
                23, 104, 2, 69, 209, 83, 130, 72, 196, 154, 208, 54, 21, 75, 65, 92,
                11, 12, 177, 211, 214, 182, 129, 179, 193, 144, 121, 18, 86, 188, 63, 137,
                20, 198, 138, 102, 98, 189, 173, 246, 229, 131, 115, 132, 27, 206, 220, 221,
                242, 96, 113, 109, 32, 66, 181, 140, 39, 41, 89, 90, 194, 30, 250, 106),
            0xe60)

        /**
         * One mutex for the whole class. Request batches from every session run one after another.
         */
        private val mutex = Mutex()
    }
}

// Calls a method that is looked up at runtime by its key.
private fun invokeLocated(methodKey: Long, seed: Long, target: Any?): Any? {
    // Arguments are always empty, so the located method must take no parameters. target is null
    // wherever this file calls it, except for the logger class lookup.
    val arguments = MethodLocator.emptyArguments()
    val method = MethodLocator.locate(methodKey, seed)
    try {
        return method.invoke(target, *arguments)
    }
    catch (e : InvocationTargetException) {
        // Unwrapping means callers catch the method's own exception, such as a patch engine
        // exception, and not the reflection wrapper.
        throw e.targetException
    }
}

/**
 * data holds chunks back to back; firstLength is the first chunk's length and seed is XORed into
 * every character of the segment.
 */
private class EncryptedSegment(val data: String, val firstLength: Int, val seed: Int)

// Splits each segment into chunks (every chunk after the first is prefixed with its length) and unmasks them.
private fun unpackStrings(count: Int, key: IntArray, vararg segments: EncryptedSegment): Array<String?> {
    /**
     * count must be at least the total number of chunks across all segments, or the write at
     * result[next++] goes past the array. Slots never written stay null.
     */
    val result = arrayOfNulls<String>(count)
    var next = 0
    for (segment in segments) {
        // A segment with empty data produces no strings and is skipped without moving the output
        // index.
        if (segment.data.isEmpty()) continue
        var length = segment.firstLength
        // Starting at -1 makes the first increment land on 0. Later increments step past the
        // length character that comes before each chunk. For data "ab", a character with code 3,
        // then "cde", with firstLength 2: the chunks are "ab" from 0 and "cde" from 3, and the
        // loop stops at position 6.
        var position = -1
        while (true) {
            position++
            val chars = segment.data.substring(position, position + length).toCharArray()
            for (j in chars.indices) {
                // The key index restarts at 0 for each chunk, so character j uses key[j % 7]
                // combined with the segment seed.
                chars[j] = (chars[j].code xor (segment.seed xor key[j % 7])).toChar()
            }
            result[next++] = String(chars).intern()
            position += length
            if (position >= segment.data.length) break
            length = segment.data[position].code
        }
    }
    return result
}

// Decrypts the stored string constants on first use and caches the result.
private class StringCipher(private val encrypted: Array<String?>, private val table: IntArray, private val mask: Int) {
    private val decrypted = arrayOfNulls<String>(encrypted.size)

    fun decrypt(index: Int, key: Int, seed: Int): String {
        // Only the low 16 bits choose the slot; for example a combined value of 0x12345 selects
        // slot 0x2345. A cached slot is returned without looking at key, and a slot with no stored
        // string fails on the non-null assertion.
        val slot = (index xor seed xor mask) and 0xffff
        decrypted[slot]?.let { return it }
        val chars = encrypted[slot]!!.toCharArray()
        // The offset comes from the table, looked up by the low byte of the still-encoded first
        // character, before that character is decoded.
        val offset = table[chars[0].code and 0xff]
        val mixed = key xor seed
        // The even-position key is the low byte of key xor seed minus the offset, wrapped into
        // 0..255. For example 5 - 9 = -4 becomes 252. The odd-position key does the same with the
        // second byte.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenKey).toChar()
                // After each character, the key for its parity is rotated right by 3 within 8 bits
                // and XORed with the decoded character. For example 0x10 becomes 0x02 before the
                // XOR, so each key depends on the characters already decoded.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            }
            else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        // Interned and cached, so repeated lookups of the same slot return the same String
        // instance.
        val result = String(chars).intern()
        decrypted[slot] = result
        return result
    }
}

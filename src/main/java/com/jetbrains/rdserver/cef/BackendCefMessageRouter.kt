/*
 * Passes queries from the remote model to registered CEF message-router handlers and returns their
 * answers as suspend results. Handlers are kept in order, and handleQuery offers each query to
 * them in turn. The first handler that accepts it gets a callback, which is tracked in
 * pendingQueries until it completes or fails. Meanwhile removeHandler or cancelPending can cancel
 * that callback. Log text and cancel messages come from decryptString, which decodes table entries
 * in the companion object when first asked for them and caches them.
 */
package com.jetbrains.rdserver.cef

import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

/**
 * The constructor is internal, so instances can only be created within this module. The config
 * goes unchanged to the CefMessageRouter superclass.
 */
class BackendCefMessageRouter internal constructor(
    config: CefMessageRouter.CefMessageRouterConfig?
) : CefMessageRouter(config) {
    /**
     * Copy-on-write list, so the loop in handleQuery works on a snapshot while add and remove
     * calls happen during a suspended await.
     */
    private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
    /**
     * Callbacks still awaiting an answer, grouped by the handler that accepted them. MultiMap
     * itself has no locking, so every access below synchronizes on this object.
     */
    private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

    /**
     * Does nothing: handlers stay registered and pending callbacks are not cancelled here.
     */
    override fun dispose() {}

    /**
     * Always returns true and does not check for duplicates. A handler added twice is offered a
     * query twice, and one removeHandler call removes only its first occurrence.
     */
    override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
        if (first) {
            handlers.add(0, handler)
        } else {
            handlers.add(handler)
        }
        return true
    }

    override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
        val removed = handlers.remove(handler)
        if (removed) {
            synchronized(pendingQueries) {
                // Cancels every callback still pending for the removed handler. Indexing the
                // MultiMap with a handler that has no entries gives an empty collection, so
                // nothing happens.
                pendingQueries[handler].forEach { callback ->
                    callback.cancel(decryptString(1963690740 + (-13569 and 0xFFFF), 1963690740 + (-5724 and 0xFFFF), 39820973044153L.toInt()))
                }
            }
        }
        return removed
    }

    override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
        synchronized(pendingQueries) {
            // A null handler or browser matches anything. For example, cancelPending(null, h)
            // cancels all of h's pending callbacks in every browser.
            pendingQueries.entrySet().forEach { (key, callbackList) ->
                if (handler == null || handler == key) {
                    callbackList.forEach { callback: CompletableCefQueryCallback ->
                        if (browser == null || browser == callback.browser) {
                            callback.cancel(decryptString(301985280 + (-7488 and 0xFFFF), 302116350 - (-2356 and 0xFFFF), 84705042986127L.toInt()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries handlers in list order, and the first one whose onQuery returns true owns the query.
     * It suspends until that handler's callback completes or fails.
     */
    suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
        log(browser, query) {
            decryptString(1101381210 - (-4351 and 0xFFFF), 1101250140 + (-15391 and 0xFFFF), 48978705738523L.toInt()) +
                query.persistent +
                decryptString(1101381210 - (-4356 and 0xFFFF), -1101381210 - -(-7010 and 0xFFFF), 48978705738523L.toInt()) +
                query.request
        }
        val frame = query.frame.fromModel()
        for (handler in handlers) {
            // Each handler gets a new callback. A callback given to a handler that declines is
            // simply dropped.
            val callback = CompletableCefQueryCallback(browser)
            if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
                log(browser, query) { decryptString(1303622220 - 16119, -1303622220 - -21234, 20747683419921L.toInt()) + handler }
                // Registered before awaiting so that removeHandler or cancelPending can reach it
                // while this coroutine is suspended.
                synchronized(pendingQueries) { pendingQueries.putValue(handler, callback) }
                val response = try {
                    callback.await()
                } catch (cce: CancellationException) {
                    // The handler is told about the cancellation, then the exception is rethrown
                    // so the caller's coroutine cancellation still propagates.
                    handler.onQueryCanceled(browser, frame, query.queryId)
                    log(browser, query) { decryptString(-731370600 - -16517, 731370600 - 2478, 64111708194906L.toInt()) }
                    throw cce
                } catch (oce: OurCancellationException) {
                    handler.onQueryCanceled(browser, frame, query.queryId)
                    log(browser, query) { decryptString(1169930820 - 6571, -1169930820 - -4979, 94346376643807L.toInt()) + oce.message }
                    // A cancel through the callback becomes a failure response with code -1 and
                    // the exception message, not a thrown exception.
                    return RdCefQueryFailure(-1, oce.message)
                } finally {
                    // Runs on success, failure and cancellation alike, so finished callbacks never
                    // stay in pendingQueries.
                    synchronized(pendingQueries) { pendingQueries.remove(handler, callback) }
                }
                log(browser, query) {
                    decryptString(727962780 - (-21113 and 0xFFFF), 727962780 - (-28909 and 0xFFFF), 65304249795404L.toInt()) + response
                }
                return response
            }
        }
        // No handler accepted the query, so the result is a failure with code -1 and no message.
        log(browser, query) { decryptString(392161440 + (-5723 and 0xFFFF), 392161440 + (-11599 and 0xFFFF), 50224955356701L.toInt()) }
        return RdCefQueryFailure(-1, null)
    }

    /**
     * The message lambda runs only when debug logging is on, so its string concatenation costs
     * nothing otherwise.
     */
    private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
        if (LOG.isDebugEnabled) {
            LOG.debug(
                decryptString(1560519420 - 12383, 1560519420 - 18104, 73012883543772L.toInt()) + browser.identifier +
                    decryptString(1560519420 - 12384, -1560519420 - -30532, 73012883543772L.toInt()) + query.queryId +
                    decryptString(1560519420 - 12381, 1560519420 - (-29865 and 0xFFFF), 73012883543772L.toInt()) + messageProvider()
            )
        }
    }

    companion object {
        // Encoded string table and the cache of entries already decoded from it.
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        /**
         * Per-position masks, cycled by index % 7 over each chunk's characters.
         */
        private val CHUNK_MASKS = intArrayOf(2, 69, 100, 119, 114, 70, 21)

        /**
         * Indexed by the low byte of an entry's first character to get the offset subtracted from
         * both keys in decryptString.
         */
        private val OFFSET_TABLE = intArrayOf(
            50, 184, 226, 154, 31, 107, 35, 250, 2, 58, 134, 19, 190, 252, 74, 230,
            4, 128, 104, 8, 238, 13, 219, 197, 114, 186, 244, 169, 214, 180, 187, 222,
            99, 61, 170, 217, 162, 86, 175, 117, 224, 167, 203, 255, 6, 119, 32, 57,
            159, 206, 25, 139, 39, 46, 151, 82, 228, 129, 111, 90, 63, 182, 124, 66,
            229, 51, 223, 196, 109, 55, 201, 12, 155, 68, 237, 21, 102, 108, 5, 56,
            29, 172, 123, 157, 254, 38, 85, 231, 178, 80, 204, 83, 179, 59, 37, 93,
            16, 156, 234, 98, 158, 34, 88, 78, 30, 62, 210, 173, 211, 9, 189, 247,
            113, 221, 26, 42, 71, 232, 125, 22, 165, 47, 48, 96, 142, 213, 15, 100,
            160, 135, 87, 106, 207, 235, 194, 138, 181, 185, 152, 144, 212, 89, 253, 70,
            198, 10, 75, 121, 18, 249, 49, 150, 136, 188, 60, 1, 239, 143, 41, 218,
            110, 64, 145, 240, 65, 118, 115, 245, 174, 77, 120, 171, 146, 91, 246, 103,
            205, 131, 132, 69, 72, 3, 137, 148, 233, 54, 227, 36, 23, 243, 166, 7,
            112, 241, 149, 17, 81, 141, 11, 202, 126, 94, 208, 133, 97, 163, 40, 127,
            130, 220, 140, 225, 177, 216, 79, 147, 236, 67, 44, 199, 28, 183, 14, 191,
            95, 45, 33, 43, 52, 101, 20, 122, 248, 195, 209, 84, 153, 164, 76, 251,
            92, 215, 193, 53, 242, 168, 105, 200, 161, 27, 176, 73, 0, 192, 24, 116
        )

        init {
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 7
            var position = -1
            var key = 127
            var secondPart = false
            while (true) {
                if (encoded.isEmpty()) break
                position++
                val chars = encoded.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with the current key combined with the mask for its
                    // position.
                    chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < encodedLength) {
                    // Each following chunk is prefixed by its length.
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // After the first part is used up, a second part is read with a different key and
                // a starting chunk length of 17.
                encoded = ""
                encodedLength = encoded.length
                chunkLength = 17
                position = -1
                key = 89
                secondPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(18)
        }

        // Decodes a table entry on first use and caches the result.
        private fun decryptString(id: Int, seed: Int, salt: Int): String {
            // Keeps the low 16 bits. The result must fall in 0..17 to index the 18-entry arrays.
            val slot = (id xor salt xor 0xffffa449.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val offset = OFFSET_TABLE[chars[0].code and 0xff]
                val mixed = seed xor salt
                // Builds the even-position key from the low byte and the odd-position key from the
                // next byte, each minus the offset and wrapped into 0..255. For example, a low
                // byte of 5 with an offset of 50 gives -45, which becomes 211.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        // Rotates the key right by 3 within 8 bits and XORs in the just-decoded
                        // character. For example, key 0x01 rotates to 0x20.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Cached by slot alone, so any later call for this slot returns the same string
                // whatever seed and salt it passes.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}

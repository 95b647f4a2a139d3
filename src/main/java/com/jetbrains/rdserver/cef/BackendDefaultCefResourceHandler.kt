/*
 * Serves CEF browser resource requests by forwarding each one through java.net's URLConnection and
 * streaming the reply back to CEF. CEF first calls processRequest, which opens the connection into
 * the shared connection field. Then getResponseHeaders copies the status, headers, MIME type and
 * length from that connection. Then readResponse is called again and again for body bytes until it
 * returns false, and cancel closes the input stream. The companion holds a 16-slot string table,
 * unpacked in its init block and decoded entry by entry by decodeString, which supplies the debug
 * log messages.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class BackendDefaultCefResourceHandler : CefResourceHandler {
  /**
   * Assigned only in processRequest. Reading it before then throws, which is why cancel checks
   * isInitialized first.
   */
  private lateinit var connection: URLConnection

  /**
   * Returns false when the URL is malformed or the connection fails; CEF then gets no response
   * from this handler.
   */
  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      val url = URL(request.url)
      connection = url.openConnection()
      val headers = hashMapOf<String, String>()
      request.getHeaderMap(headers)
      for ((key, value) in headers) {
        connection.setRequestProperty(key, value)
      }
      // A local copy is needed because Kotlin cannot smart-cast a mutable lateinit property to
      // HttpURLConnection.
      val connection = connection
      if (connection is HttpURLConnection) {
        // Redirects are left to CEF: the 3xx status and Location header pass through
        // getResponseHeaders unchanged.
        connection.instanceFollowRedirects = false
        connection.requestMethod = request.method
        // The body is written only when post data converts to bytes; doOutput must be set before
        // outputStream is requested, or HttpURLConnection refuses to give it.
        request.postData.asByteArray()?.let { bytes ->
          connection.doOutput = true
          val outputStream = connection.outputStream
          (outputStream as? BufferedOutputStream ?: BufferedOutputStream(outputStream)).use {
            it.write(bytes)
          }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug(decodeString(1183207233, 1183207304, 1183208918) + request.url, e)
      return false
    }
    // Tells CEF the request was accepted, so it goes on to call getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    for((key, values) in connection.headerFields) {
      // HttpURLConnection reports the status line under a null key, which is not a real header.
      if (key == null) continue
      // Repeated headers are merged into one value, so two Set-Cookie values "a" and "b" become
      // "a, b".
      response.setHeaderByName(key, values.joinToString(), true)
    }

    // Reading responseCode sends the request if it has not gone out yet; an IOException here maps
    // to status -1. Non-HTTP connections, such as file URLs, are reported as 200.
    val responseCode = if (connection is HttpURLConnection) {
      try {
        (connection as HttpURLConnection).responseCode
      } catch (e: IOException) {
        LOG.debug(decodeString(-2035326458, -2035347734, -2035320674), e)
        -1
      }
    }
    else {
      HttpURLConnection.HTTP_OK
    }
    response.status = responseCode

    val contentType = connection.contentType
    val mimeType = if (contentType != null) {
      // Drops parameters, so "text/html; charset=UTF-8" becomes "text/html".
      val idx = contentType.indexOf(';')
      if (idx == -1) contentType else contentType.substring(0, idx)
    }
    else {
      null
    }
    response.mimeType = mimeType
    // Is -1 when the length is unknown, which leaves CEF reading until readResponse returns false.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val readBytes = try {
      connection.getInputStream().read(dataOut, 0, bytesToRead)
    } catch (e: IOException) {
      LOG.debug(decodeString(7660195, -7639291, 7665726), e)
      -1
    }

    // A read of 0 is treated like end of stream (-1) or an error: the stream is closed and CEF is
    // told there is no more data.
    if (readBytes > 0) {
      bytesRead.set(readBytes)
      return true
    }
    cancel()
    return false
  }

  override fun cancel() {
    // CEF may cancel before processRequest has assigned the connection.
    if (!::connection.isInitialized) return
    try {
      connection.getInputStream().close()
    } catch (e: IOException) {
      // ignore
    }
  }

  companion object {
    /**
     * Filled once by init; an entry keeps its encoded form until decodeString decodes it into
     * decodedStrings.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the encoded string table from the length-prefixed literals below.
    init {
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk has this fixed length (8 in the second blob). Every later chunk's length
      // is read from the char just before it.
      var chunkLength = 7
      var offset = -1
      var key = 26
      var secondBlob = false
      while (true) {
        if (blob.isEmpty()) break
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // Each char is XORed with the blob key and a mask that repeats every 7 positions.
          chars[position] = (chars[position].code xor (key xor chunkMask(position))).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // Layout trace: the first chunk is chars 0..6, the char at 7 gives the next length, and
        // that chunk starts at 8.
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // Two blobs are read in turn; after the second one ends, the table is complete.
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 8
        offset = -1
        key = 54
        secondBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    /**
     * Cycles through seven mask values by position.
     */
    private fun chunkMask(position: Int): Int = when (position % 7) {
      0 -> 60
      1 -> 30
      2 -> 47
      3 -> 64
      4 -> 103
      5 -> 1
      else -> 104
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // Maps the call's index and salt to a table slot; for example, index 0x1A95 with salt 0
      // gives slot 7.
      val slot = (index xor salt xor 0x1a92) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = charShift(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even and odd positions use separate keys taken from the low and second bytes of seed xor
        // salt, minus a shift chosen by the first char, and wrapped into 0..255. For example, byte
        // 10 with shift 50 gives 216.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the key right by 3 bits within a byte, then mixes in the just-decoded char,
            // so each key depends on the decoded text before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Looks up a shift by the first char's low byte (0..255); only 255 reaches the else branch.
     */
    private fun charShift(first: Int): Int = when (first) {
      0 -> 213; 1 -> 50; 2 -> 25; 3 -> 219; 4 -> 32; 5 -> 209; 6 -> 56; 7 -> 1
      8 -> 167; 9 -> 15; 10 -> 255; 11 -> 35; 12 -> 197; 13 -> 108; 14 -> 118; 15 -> 239
      16 -> 148; 17 -> 151; 18 -> 61; 19 -> 132; 20 -> 111; 21 -> 182; 22 -> 2; 23 -> 39
      24 -> 63; 25 -> 49; 26 -> 19; 27 -> 103; 28 -> 205; 29 -> 36; 30 -> 224; 31 -> 184
      32 -> 237; 33 -> 149; 34 -> 177; 35 -> 90; 36 -> 29; 37 -> 20; 38 -> 227; 39 -> 186
      40 -> 95; 41 -> 57; 42 -> 180; 43 -> 163; 44 -> 33; 45 -> 137; 46 -> 193; 47 -> 82
      48 -> 80; 49 -> 243; 50 -> 117; 51 -> 123; 52 -> 99; 53 -> 75; 54 -> 77; 55 -> 127
      56 -> 47; 57 -> 229; 58 -> 51; 59 -> 190; 60 -> 210; 61 -> 211; 62 -> 8; 63 -> 153
      64 -> 124; 65 -> 141; 66 -> 142; 67 -> 88; 68 -> 168; 69 -> 74; 70 -> 231; 71 -> 21
      72 -> 71; 73 -> 191; 74 -> 240; 75 -> 242; 76 -> 212; 77 -> 100; 78 -> 160; 79 -> 249
      80 -> 79; 81 -> 31; 82 -> 238; 83 -> 84; 84 -> 4; 85 -> 152; 86 -> 171; 87 -> 164
      88 -> 235; 89 -> 145; 90 -> 13; 91 -> 43; 92 -> 253; 93 -> 206; 94 -> 48; 95 -> 217
      96 -> 252; 97 -> 121; 98 -> 221; 99 -> 133; 100 -> 236; 101 -> 232; 102 -> 138; 103 -> 146
      104 -> 38; 105 -> 233; 106 -> 226; 107 -> 139; 108 -> 44; 109 -> 188; 110 -> 40; 111 -> 169
      112 -> 17; 113 -> 234; 114 -> 89; 115 -> 147; 116 -> 45; 117 -> 202; 118 -> 174; 119 -> 58
      120 -> 207; 121 -> 247; 122 -> 216; 123 -> 106; 124 -> 114; 125 -> 65; 126 -> 3; 127 -> 12
      128 -> 254; 129 -> 244; 130 -> 144; 131 -> 83; 132 -> 223; 133 -> 42; 134 -> 120; 135 -> 97
      136 -> 220; 137 -> 41; 138 -> 134; 139 -> 87; 140 -> 62; 141 -> 102; 142 -> 187; 143 -> 91
      144 -> 16; 145 -> 176; 146 -> 73; 147 -> 140; 148 -> 94; 149 -> 189; 150 -> 161; 151 -> 135
      152 -> 26; 153 -> 170; 154 -> 93; 155 -> 122; 156 -> 156; 157 -> 14; 158 -> 128; 159 -> 248
      160 -> 5; 161 -> 222; 162 -> 183; 163 -> 251; 164 -> 24; 165 -> 23; 166 -> 109; 167 -> 113
      168 -> 85; 169 -> 18; 170 -> 203; 171 -> 107; 172 -> 92; 173 -> 215; 174 -> 199; 175 -> 172
      176 -> 28; 177 -> 64; 178 -> 196; 179 -> 194; 180 -> 96; 181 -> 46; 182 -> 181; 183 -> 208
      184 -> 69; 185 -> 104; 186 -> 68; 187 -> 157; 188 -> 98; 189 -> 192; 190 -> 126; 191 -> 86
      192 -> 175; 193 -> 10; 194 -> 136; 195 -> 115; 196 -> 72; 197 -> 66; 198 -> 130; 199 -> 158
      200 -> 112; 201 -> 7; 202 -> 30; 203 -> 195; 204 -> 27; 205 -> 9; 206 -> 105; 207 -> 81
      208 -> 154; 209 -> 125; 210 -> 204; 211 -> 155; 212 -> 178; 213 -> 173; 214 -> 185; 215 -> 0
      216 -> 119; 217 -> 53; 218 -> 166; 219 -> 70; 220 -> 11; 221 -> 162; 222 -> 200; 223 -> 159
      224 -> 218; 225 -> 34; 226 -> 228; 227 -> 245; 228 -> 129; 229 -> 225; 230 -> 179; 231 -> 241
      232 -> 131; 233 -> 22; 234 -> 201; 235 -> 59; 236 -> 230; 237 -> 165; 238 -> 78; 239 -> 37
      240 -> 150; 241 -> 116; 242 -> 246; 243 -> 6; 244 -> 250; 245 -> 110; 246 -> 55; 247 -> 76
      248 -> 143; 249 -> 52; 250 -> 198; 251 -> 60; 252 -> 54; 253 -> 214; 254 -> 67
      else -> 101
    }
  }
}

/*
 * Decides how a backend tool window, identified by its id, is extracted for a client session,
 * returning a ToolWindowExtractorMode. getBackendToolWindowMode tries its sources in a fixed
 * order: a registry override parsed by getForcedMode, a view-model extractor, the
 * ToolWindowExtractorEP extension point, the tool window factory type, and finally the built-in
 * rules of getDefaultMode. The ids and registry keys used by the built-in rules come from decode.
 * decode reads an encoded table that unpackStrings fills in the init block, and it caches each
 * decoded entry. isSafeToolWindow and getSupportedToolWindowsList read from the same table.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * The object is initialized on first access, so the init block fills encryptedStrings before any
 * method can call decode.
 */
object BackendToolWindowModeProvider {
  // Encoded string table, filled once when the object is created
  private val encryptedStrings = arrayOfNulls<String>(22)
  // Lazily decoded strings, indexed like encryptedStrings
  private val decodedStrings = arrayOfNulls<String>(22)

  /**
   * Each unpackStrings call returns the next free table index, so the second call appends after
   * the entries of the first; the second return value is not needed afterwards.
   */
  init {
    var count = 0
    count = unpackStrings("", '\u0007'.code, 97, count)
    unpackStrings("", '1'.code, 51, count)
  }

  /**
   * Falls through its sources until one gives a result. The controller check at the end applies to
   * every source, including a registry override.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    var mode: ToolWindowExtractorMode?

    if (id == null) {
      // A null id goes straight to DISABLE but still passes through the controller check below.
      mode = ToolWindowExtractorMode.DISABLE
    }
    else {
      // A registry override wins over every other source.
      mode = getForcedMode(id)
      if (mode == null) {
        val extractor = findViewModelExtractor(id, session)
        mode = if (extractor != null) {
          extractor.mode
        } else {
          // findFirstSafe takes the first registered extension point whose id matches exactly, so
          // with duplicate registrations the earlier one wins.
          val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
          if (ep != null) {
            ep.mode
          } else if (findToolWindowFactory(id) is ViewModelToolWindowFactory) {
            // A view-model factory with no explicit mode gets PER_CLIENT.
            ToolWindowExtractorMode.PER_CLIENT
          } else {
            getDefaultMode(id, session)
          }
        }
      }
    }

    // For a controller session, any mode reporting isUnsupported becomes DISABLE; other sessions
    // get the mode unchanged.
    if (session.isController && mode!!.isUnsupported) {
      return ToolWindowExtractorMode.DISABLE
    }

    return mode!!
  }

  /**
   * Checks the id against decoded table entries in order and returns on the first match, so an id
   * that matches several checks gets the earliest rule. The first six checks apply to every
   * session; the rest depend on whether the application session is a controller.
   */
  private fun getDefaultMode(id : String, session : ClientProjectSession) : ToolWindowExtractorMode {
    // Only the low 32 bits of this constant reach decode, through toInt.
    val key = 52384519245533L

    if (decode(-1196931240 - -(-8442).toChar().code, -1196931240 - -(-5468).toChar().code, key.toInt()) == id) {
        return ToolWindowExtractorMode.MIRROR
    }

    if (decode(-1196931240 - -(-8443).toChar().code, 1196931240 - (-1691).toChar().code, key.toInt()) == id) {
        return ToolWindowExtractorMode.MIRROR
    }

    if (decode(-1196931240 - -(-8444).toChar().code, -1196931240 - -(-10144).toChar().code, key.toInt()) == id) {
        return ToolWindowExtractorMode.MIRROR
    }

    if (decode(-1196931240 - -(-8445).toChar().code, -1196931240 - -(-17178).toChar().code, key.toInt()) == id) {
        return ToolWindowExtractorMode.MIRROR
    }

    if (decode(-1196931240 - -(-8446).toChar().code, -1196931240 - -(-18214).toChar().code, key.toInt()) == id) {
      return ToolWindowExtractorMode.FALLBACK
    }

    if (decode(-1196931240 - -(-8447).toChar().code, 1196931240 - (-15173).toChar().code, key.toInt()) == id) {
      return ToolWindowExtractorMode.DISABLE
    }

    // Controller sessions end at PROJECTOR_STEALING for unmatched ids. Other sessions end at
    // UNSUPPORTED, which reaches the caller unless the final controller check in
    // getBackendToolWindowMode replaces it.
    if (session.appSession.isController) {
      if (decode(-1196931240 - -(-8448).toChar().code, 1196800170 + (-5986).toChar().code, key.toInt()) == id) {
        // A registry flag chooses between PROJECTOR_INSTANCING and PER_CLIENT for this one id.
        if (Registry.`is`(decode(-1196931240 - -(-8449).toChar().code, 1196800170 + (-1825).toChar().code, key.toInt()))) {
          return ToolWindowExtractorMode.PROJECTOR_INSTANCING
        }
        else return ToolWindowExtractorMode.PER_CLIENT
      }
      // Mirrored only while the registry flag is off; otherwise evaluation continues with the
      // checks below.
      if (decode(-1196931240 - -(-8450).toChar().code, -1196931240 - -(-10358).toChar().code, key.toInt()) == id
          && !Registry.`is`(decode(-1196931240 - -(-8451).toChar().code, 1196800170 + (-2925).toChar().code, key.toInt()))) {
        return ToolWindowExtractorMode.MIRROR
      }
      // FALLBACK is returned only when BackendDebuggerHost.useLuxDebugger is false for the
      // application session.
      if (decode(-1196931240 - -(-8452).toChar().code, 1196931240 - (-13347).toChar().code, key.toInt()) == id
          && !BackendDebuggerHost.useLuxDebugger(session.appSession)) {
        return ToolWindowExtractorMode.FALLBACK
      }
      return ToolWindowExtractorMode.PROJECTOR_STEALING
    }
    else {
      // Here the registry flag must be on, the reverse of the condition in the controller branch.
      if (decode(-1196931240 - -(-8453).toChar().code, -1196931240 - -(-14555).toChar().code, key.toInt()) == id
          && Registry.`is`(decode(-1196931240 - -(-8454).toChar().code, -1196800170 + -(-12615).toChar().code, key.toInt()))) {
        return ToolWindowExtractorMode.MIRROR
      }

      if (decode(-1196931240 - -(-8455).toChar().code, -1196931240 - -(-14784).toChar().code, key.toInt()) == id) {
        return ToolWindowExtractorMode.MIRROR
      }

      // The when branch conditions are decoded at runtime and compared with the id by equality.
      return when (id) {
        decode(-1196931240 - -(-8456).toChar().code, -1196800170 + -(-12349).toChar().code, key.toInt()) -> ToolWindowExtractorMode.PER_CLIENT
        else -> ToolWindowExtractorMode.UNSUPPORTED
      }
    }
  }

  /**
   * True only for an exact, case-sensitive match with one of two decoded table entries.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val key = 98911275269709L
    return decode(-1821610860 - -(-5588).toChar().code, -1821610860 - -(-26001).toChar().code, key.toInt()) == id ||
           decode(-1821610860 - -(-5558).toChar().code, -1821610860 - -(-15842).toChar().code, key.toInt()) == id
  }

  /**
   * Parses a registry value of the form id=MODE;id=MODE and returns the mode for the given id, or
   * null. For example, with the value "a=MIRROR; b = x" and id b, the b entry trims to b and x.
   * valueOf then throws, a warning is logged and null is returned.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 104752319633782L
    val registryValue = Registry.stringValue(decode(-1932758220 - -(-334).toChar().code, 1932627150 + (-271).toChar().code, key.toInt()))
    if (registryValue.isEmpty()) {
      return null
    }

    for (stringMode in registryValue.split(';')) {
      // limit = 2 keeps any later '=' inside the mode part, where valueOf then rejects it; entries
      // without any '=' are skipped.
      val split = stringMode.split('=', limit = 2)
      if (split.size != 2) {
        continue
      }

      val extractedId = split[0].trim()
      val extractedMode = split[1].trim()

      if (id != extractedId) {
        continue
      }

      // valueOf is case-sensitive and needs the exact constant name. A bad name is logged and the
      // loop moves on, so a later valid entry for the same id can still match.
      try {
        return ToolWindowExtractorMode.valueOf(extractedMode)
      }
      catch (ex: IllegalArgumentException) {
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(ex)
      }
    }

    return null
  }

  /**
   * Returns a localized SplitBackendBundle message, choosing one of two decoded keys depending on
   * whether the IDE is CLion or AppCode.
   */
  fun getSupportedToolWindowsList(): String {
    val key = 78951848668874L
    return when {
      PlatformUtils.isCLion() || PlatformUtils.isAppCode() ->
        SplitBackendBundle.message(decode(1759745820 + (-4288).toChar().code, 1759745820 + (-5692).toChar().code, key.toInt()))
      else -> SplitBackendBundle.message(decode(1759745820 + (-4287).toChar().code, 1759876890 - (-4112).toChar().code, key.toInt()))
    }
  }

  // Splits length-prefixed chunks out of the data and stores them after the first XOR layer
  private fun unpackStrings(data: String, firstLength: Int, salt: Int, start: Int): Int {
    var count = start
    // The first chunk has firstLength chars, and each later chunk is preceded by one char holding
    // its length. For example, with firstLength 2 and data "ab" + char 1 + "c", the loop stores
    // "ab" and moves offset to 2. It then reads the length 1, sets offset to 3, stores "c", and
    // stops when offset 4 reaches the end.
    if (data.isEmpty()) return count
    var offset = 0
    var chunkLength = firstLength
    while (true) {
      val chars = data.substring(offset, offset + chunkLength).toCharArray()
      for (j in chars.indices) {
        // The mask repeats every seven chars and is combined with salt by XOR, so each char is
        // XORed with salt xor mask.
        val mask = when (j % 7) {
          0 -> 69
          1 -> 98
          2 -> 46
          3 -> 25
          4 -> 121
          5 -> 80
          else -> 100
        }
        chars[j] = (chars[j].code xor (salt xor mask)).toChar()
      }
      // Entries land at consecutive indices from start; more than 22 entries across both calls
      // would throw ArrayIndexOutOfBoundsException.
      encryptedStrings[count++] = String(chars).intern()
      offset += chunkLength
      // The loop ends only here, so the chunk lengths must add up exactly to the data length; a
      // length pointing past the end makes substring throw.
      if (offset >= data.length) {
        return count
      }
      chunkLength = data[offset].code
      offset++
    }
  }

  // Decodes a table string on first use and caches it
  private fun decode(index: Int, seed: Int, salt: Int): String {
    // The slot is the three arguments combined by XOR and masked to 16 bits, so callers must pass
    // values that land in 0 until 22.
    val slot = (index xor salt xor 0x6882) and 0xffff
    // Each slot is decoded once, and later calls return the cached interned string.
    if (decodedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first stored char selects shift from a fixed lookup, and 255 takes the
      // else branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 118
        1 -> 138
        2 -> 21
        3 -> 67
        4 -> 48
        5 -> 54
        6 -> 46
        7 -> 92
        8 -> 188
        9 -> 200
        10 -> 255
        11 -> 205
        12 -> 214
        13 -> 33
        14 -> 89
        15 -> 125
        16 -> 117
        17 -> 20
        18 -> 167
        19 -> 65
        20 -> 84
        21 -> 151
        22 -> 13
        23 -> 78
        24 -> 97
        25 -> 137
        26 -> 155
        27 -> 69
        28 -> 159
        29 -> 211
        30 -> 85
        31 -> 189
        32 -> 206
        33 -> 180
        34 -> 27
        35 -> 175
        36 -> 9
        37 -> 93
        38 -> 172
        39 -> 237
        40 -> 153
        41 -> 122
        42 -> 38
        43 -> 121
        44 -> 58
        45 -> 185
        46 -> 130
        47 -> 55
        48 -> 178
        49 -> 119
        50 -> 225
        51 -> 135
        52 -> 49
        53 -> 164
        54 -> 217
        55 -> 169
        56 -> 229
        57 -> 72
        58 -> 249
        59 -> 34
        60 -> 174
        61 -> 212
        62 -> 192
        63 -> 120
        64 -> 149
        65 -> 166
        66 -> 123
        67 -> 207
        68 -> 106
        69 -> 147
        70 -> 142
        71 -> 230
        72 -> 91
        73 -> 145
        74 -> 240
        75 -> 196
        76 -> 181
        77 -> 19
        78 -> 22
        79 -> 126
        80 -> 226
        81 -> 4
        82 -> 80
        83 -> 56
        84 -> 112
        85 -> 179
        86 -> 219
        87 -> 25
        88 -> 86
        89 -> 132
        90 -> 74
        91 -> 216
        92 -> 253
        93 -> 243
        94 -> 187
        95 -> 60
        96 -> 52
        97 -> 73
        98 -> 99
        99 -> 98
        100 -> 156
        101 -> 81
        102 -> 129
        103 -> 63
        104 -> 157
        105 -> 47
        106 -> 146
        107 -> 15
        108 -> 144
        109 -> 197
        110 -> 224
        111 -> 82
        112 -> 108
        113 -> 11
        114 -> 241
        115 -> 53
        116 -> 248
        117 -> 191
        118 -> 40
        119 -> 247
        120 -> 254
        121 -> 252
        122 -> 50
        123 -> 171
        124 -> 245
        125 -> 162
        126 -> 140
        127 -> 152
        128 -> 62
        129 -> 59
        130 -> 250
        131 -> 186
        132 -> 244
        133 -> 2
        134 -> 102
        135 -> 202
        136 -> 35
        137 -> 3
        138 -> 139
        139 -> 194
        140 -> 111
        141 -> 68
        142 -> 70
        143 -> 114
        144 -> 107
        145 -> 6
        146 -> 168
        147 -> 37
        148 -> 232
        149 -> 12
        150 -> 124
        151 -> 57
        152 -> 222
        153 -> 193
        154 -> 163
        155 -> 233
        156 -> 158
        157 -> 116
        158 -> 96
        159 -> 242
        160 -> 87
        161 -> 76
        162 -> 208
        163 -> 1
        164 -> 75
        165 -> 39
        166 -> 238
        167 -> 29
        168 -> 30
        169 -> 71
        170 -> 201
        171 -> 31
        172 -> 148
        173 -> 109
        174 -> 136
        175 -> 221
        176 -> 190
        177 -> 105
        178 -> 83
        179 -> 61
        180 -> 28
        181 -> 228
        182 -> 66
        183 -> 198
        184 -> 36
        185 -> 143
        186 -> 134
        187 -> 23
        188 -> 213
        189 -> 177
        190 -> 236
        191 -> 203
        192 -> 173
        193 -> 133
        194 -> 176
        195 -> 44
        196 -> 183
        197 -> 51
        198 -> 0
        199 -> 100
        200 -> 227
        201 -> 64
        202 -> 170
        203 -> 251
        204 -> 104
        205 -> 220
        206 -> 101
        207 -> 88
        208 -> 160
        209 -> 8
        210 -> 16
        211 -> 24
        212 -> 18
        213 -> 90
        214 -> 235
        215 -> 77
        216 -> 195
        217 -> 141
        218 -> 209
        219 -> 182
        220 -> 79
        221 -> 5
        222 -> 199
        223 -> 14
        224 -> 239
        225 -> 45
        226 -> 131
        227 -> 10
        228 -> 223
        229 -> 154
        230 -> 210
        231 -> 215
        232 -> 184
        233 -> 26
        234 -> 231
        235 -> 113
        236 -> 95
        237 -> 42
        238 -> 43
        239 -> 103
        240 -> 32
        241 -> 246
        242 -> 17
        243 -> 218
        244 -> 94
        245 -> 128
        246 -> 127
        247 -> 110
        248 -> 234
        249 -> 41
        250 -> 165
        251 -> 204
        252 -> 161
        253 -> 150
        254 -> 115
        else -> 7
      }
      // Seed and salt are mixed once; the low and high bytes of the result then start two separate
      // keystreams.
      val mixed = seed xor salt
      // The subtraction wraps into 0..255: a low byte of 10 with a shift of 30 gives -20, which
      // becomes 236.
      var low = (mixed and 0xff) - shift
      if (low < 0) {
        low += 256
      }
      var high = ((mixed and 0xffff) ushr 8) - shift
      if (high < 0) {
        high += 256
      }
      // Even positions use the low key and odd positions the high key. Each key is updated from
      // the char just decoded, so every char depends on all earlier chars of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor low).toChar()
          // The two shifts with the final mask rotate the 8-bit key right by 3, so a key of 8
          // becomes 1 before the XOR with the decoded char.
          low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor high).toChar()
          high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[slot] = String(chars).intern()
    }
    // The non-null assertion holds because an empty slot was filled just above.
    return decodedStrings[slot]!!
  }
}

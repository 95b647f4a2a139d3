/*
 * Finds which process IDs hold a given network port on Linux by running an external command and
 * parsing its text output. `getPidsUsingPort` first checks the OS and that `lsof` is on the path,
 * then runs the command on the IO dispatcher through a one-minute timed runner. That runner logs
 * the command's stdout and stderr. Log messages, the command prefix and the parsing patterns are
 * stored as encoded strings. They are decoded on first use and cached in an array shared by every
 * caller.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.util.concurrent.TimeUnit

@ApiStatus.Experimental
@ApiStatus.Internal
object LsofInfoUtil {
    // Initial key offsets for decoding, selected by the first character of a packed string
    private val decodeShifts = intArrayOf(
        122, 108, 133, 3, 114, 239, 220, 90, 39, 22, 159, 112, 167, 205, 209, 162,
        48, 103, 118, 11, 223, 144, 202, 192, 98, 175, 13, 226, 8, 146, 80, 194,
        154, 65, 253, 169, 113, 21, 30, 61, 20, 183, 180, 246, 135, 97, 53, 121,
        235, 208, 210, 148, 44, 87, 164, 101, 247, 33, 99, 152, 142, 241, 203, 158,
        37, 245, 179, 204, 128, 35, 214, 59, 27, 94, 85, 222, 173, 36, 117, 25,
        140, 14, 0, 249, 104, 6, 125, 19, 244, 230, 197, 119, 127, 225, 77, 163,
        24, 201, 31, 29, 200, 221, 58, 233, 91, 172, 93, 178, 32, 78, 254, 236,
        115, 82, 73, 120, 237, 219, 43, 193, 217, 18, 62, 16, 4, 55, 139, 124,
        199, 216, 74, 116, 134, 252, 228, 132, 52, 182, 251, 41, 168, 181, 75, 79,
        34, 2, 206, 250, 232, 218, 123, 145, 195, 141, 107, 84, 198, 161, 26, 67,
        47, 231, 211, 110, 184, 130, 138, 213, 224, 7, 131, 56, 106, 83, 196, 38,
        143, 189, 89, 147, 66, 28, 15, 100, 174, 212, 242, 1, 63, 185, 187, 95,
        76, 165, 102, 10, 57, 151, 68, 157, 88, 137, 188, 166, 171, 81, 9, 42,
        60, 176, 17, 69, 92, 51, 12, 207, 215, 240, 96, 64, 109, 126, 129, 190,
        40, 155, 54, 50, 45, 46, 177, 156, 170, 227, 243, 238, 105, 248, 49, 23,
        70, 229, 5, 86, 160, 72, 111, 150, 255, 136, 191, 153, 71, 234, 186, 149
    )
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded strings, filled lazily by `decodeString`; its size of 22 matches
     * `packedStrings`, so every index computed there must fall below 22.
     */
    private val decodedStrings = arrayOfNulls<String>(22)

    /**
     * Runs `which lsof` and treats exit code 0 as present; an IOException is logged and mapped to
     * exit code 1, so startup failures read as absent.
     */
    private suspend fun isLsofAvailable(): Boolean {
        val runtime = Runtime.getRuntime()
        return try {
            withContext(Dispatchers.IO) {
                runtime.exec("which lsof").waitFor()
            }
        } catch (e: IOException) {
            Logger.getInstance(LsofInfoUtil::class.java)
                .warn(decodeString(-200923697, 200913931, 93441509411267L.toInt()), e)
            1
        } == 0
    }

    /**
     * Returns null when the OS is not Linux, when `lsof` is missing or when the command times out;
     * otherwise returns one entry per matching output line, so duplicate PIDs are kept.
     */
    suspend fun getPidsUsingPort(port: Int): List<Int>? {
        if (!SystemInfo.isLinux) {
            Logger.getInstance(LsofInfoUtil::class.java)
                .info(decodeString(-1320607984, -1320602281, 140193348121369L.toInt()))
            return null
        }

        if (!isLsofAvailable()) {
            Logger.getInstance(LsofInfoUtil::class.java)
                .info(decodeString(-1320607983, -1320615754, 140193348121369L.toInt()))
            return null
        }

        // The port is appended directly to a decoded command prefix, so port 8080 simply adds the
        // characters "8080" to its end.
        val command = decodeString(-1320607982, -1320598032, 140193348121369L.toInt()) + port
        return withContext(Dispatchers.IO) {
            getOutputInOneMinute(command)
        }
            ?.let { output ->
                output
                    .split("\n")
                    .asSequence()
                    .filter { line -> line.contains(decodeString(575858620, -575857479, 83442048764835L.toInt())) }
                    .map { line ->
                        Regex(decodeString(380344106, 380358497, 63655329954611L.toInt()))
                            .split(line)
                            .first { it.isNotEmpty() && it.all { c -> c.isDigit() } }
                    }
                    .map { it.trim() }
                    .filter { str -> !str.isBlank() }
                    .mapNotNull { it.toIntOrNull() }
                    .toList()
            }
    }

    internal fun getOutputInOneMinute(command: String): String? {
        return getOutputInNSeconds(command, 60)
    }

    /**
     * Blocks the calling thread for up to `seconds`; callers on coroutines run it inside
     * Dispatchers.IO.
     */
    private fun getOutputInNSeconds(command: String, seconds: Long): String? {
        val process = Runtime.getRuntime().exec(command)
        // On timeout the process is destroyed and null is returned, so no partial output is ever
        // read.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroy()
            Logger.getInstance(LsofInfoUtil::class.java).warn(
                decodeString(1755524992, 1755520741, 33383025263493L.toInt()) + command +
                    decodeString(1755524993, -1755526036, 33383025263493L.toInt()) + seconds +
                    decodeString(1755524994, 1755530088, 33383025263493L.toInt())
            )
            return null
        }
        val exitCode = process.exitValue()
        // A non-zero exit is only logged; stdout is still read and returned, so callers may parse
        // output from a failed run.
        if (exitCode != 0) {
            Logger.getInstance(LsofInfoUtil::class.java).warn(
                command + decodeString(1755524995, -1755534065, 33383025263493L.toInt()) + exitCode
            )
        }
        val result = process.inputStream.readAllBytes().decodeToString()

        Logger.getInstance(LsofInfoUtil::class.java).info(
            command + decodeString(1755524997, -1755524132, 33383025263493L.toInt()) + result
        )

        // Stderr is read after stdout and is only logged, with its length, never returned.
        val processErrorStream = process.errorStream.readAllBytes().decodeToString()
        Logger.getInstance(LsofInfoUtil::class.java).info(
            command + decodeString(1755524999, -1755513221, 33383025263493L.toInt()) + processErrorStream.length +
                decodeString(1755525016, 1755542090, 33383025263493L.toInt()) + processErrorStream
        )

        return result
    }

    // Splits the packed blocks into length-prefixed chunks and xors each chunk with the block key
    private fun unpackStrings(): Array<String?> {
        val keys = intArrayOf(20, 41, 49, 85, 72, 97, 51)
        val strings = arrayOfNulls<String>(22)
        var count = 0
        for ((data, firstLength, blockKey) in listOf(Triple("", 16, 90), Triple("", 3, 9))) {
            if (data.isEmpty()) continue
            var length = firstLength
            var position = 0
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (blockKey xor keys[i % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }
        return strings
    }

    // Decodes the packed string selected by id and seed once and caches the result
    private fun decodeString(id: Int, key: Int, seed: Int): String {
        // The low 16 bits of id, seed and a fixed constant xored together select the slot, so the
        // same id and seed pair always hits the same cache entry.
        val index = (id xor seed xor 0xffffec0d.toInt()) and 0xffff
        decodedStrings[index]?.let { return it }
        val chars = packedStrings[index]!!.toCharArray()
        // The first encoded character's low byte picks a shift from the table, which offsets both
        // starting keys.
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = key xor seed
        // The two starting keys come from the low and second bytes of key xor seed, less the shift
        // and wrapped into 0..255; for example a low byte of 5 with shift 10 gives -5, which
        // becomes 251.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so
                // each key depends on every earlier character at the same parity; a key of 1
                // becomes 32 before the xor.
                evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        val decoded = String(chars).intern()
        decodedStrings[index] = decoded
        return decoded
    }
}

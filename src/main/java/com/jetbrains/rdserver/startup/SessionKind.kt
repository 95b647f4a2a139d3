/*
 * Sealed contract for session kinds, each of which reports an integer kind code.
 */
package com.jetbrains.rdserver.startup

sealed interface SessionKind : SessionKindBase {
    fun kind(): Int
}

package com.jetbrains.rdserver.startup

sealed interface SessionKind : SessionKindBase {
    @Suppress("RedundantVisibilityModifier")
    public fun kind(): Int
}

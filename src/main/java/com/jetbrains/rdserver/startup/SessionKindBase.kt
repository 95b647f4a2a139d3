/*
 * Declares SessionKindBase, an interface with no members to implement.
 */
package com.jetbrains.rdserver.startup

interface SessionKindBase

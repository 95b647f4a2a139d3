package com.jetbrains.rdserver.startup

/** Logging category of the client sessions. */
class SessionLogSource

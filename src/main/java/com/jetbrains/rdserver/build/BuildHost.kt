package com.jetbrains.rdserver.build

/** Logging category of the build events sent to the client. */
class BuildHost

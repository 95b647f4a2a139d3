package com.jetbrains.rdserver.startup

/** Logging category of the session models. */
class ModelLogSource

// Stand-in for the IDE platform's write-intent read action (host code): runs the action; the stand-in application has no read lock.
package com.intellij.openapi.application

fun <T> writeIntentReadAction(action: () -> T): T = action()

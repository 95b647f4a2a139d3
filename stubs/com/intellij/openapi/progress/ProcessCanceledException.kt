// Stand-in for the IDE platform's ProcessCanceledException (host code): a cancelled operation.
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException()

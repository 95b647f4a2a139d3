// Stand-in for the IDE's dialog asking the host user whether a client may join (host code): the user's
// answer is the one its caller set.
package com.intellij.openapi.ui

object JoinRequestDialog {
  @Volatile var userAnswer: Boolean? = null

  fun showAndGet(clientName: String, address: String): Boolean =
    userAnswer ?: error("No host user to answer $clientName from $address")
}

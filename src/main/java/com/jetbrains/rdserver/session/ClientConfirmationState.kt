package com.jetbrains.rdserver.session

/** What became of a client's request to join; its session answers the client's wires by it. */
enum class ClientConfirmationState { ACCEPTED, DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }

// Stand-in for the rd platform's answer to a client's wire (host code).
package com.jetbrains.rd.platform.codeWithMe.connection

enum class WireAcceptResult { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }

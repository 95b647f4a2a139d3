/*
 * Declares a scheduler contract with three duration-taking operations and accessors for its idle,
 * busy and done signals.
 */
package com.jetbrains.rdserver.timing

import com.jetbrains.rd.platform.codeWithMe.l.l.H
import com.jetbrains.rd.platform.codeWithMe.l.l.t

interface Scheduler : t {
    fun pauseFor(duration: Long)
    fun scheduleAfter(duration: Long)

    fun getIdleSignal() : H
    fun getBusySignal() : H
    fun getDoneSignal() : H

    fun delayBy(duration: Long)
}

// Stand-in for the IDE platform's application (host code): the Swing event thread is its event thread,
// and write actions run there under a write flag.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue

open class Application : ComponentManager() {
  private var writeActionDepth = 0

  val messageBus: MessageBus = MessageBus()

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  val isWriteAccessAllowed: Boolean get() = isDispatchThread && writeActionDepth > 0

  fun <T> runWriteAction(action: () -> T): T {
    check(isDispatchThread) { "Write access is allowed from the event dispatch thread only" }
    writeActionDepth++
    try {
      return action()
    }
    finally {
      writeActionDepth--
    }
  }

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

object ApplicationManager {
  @Volatile private var application: Application = Application()

  @JvmStatic fun getApplication(): Application = application

  @JvmStatic fun setApplication(newApplication: Application) {
    application = newApplication
  }
}

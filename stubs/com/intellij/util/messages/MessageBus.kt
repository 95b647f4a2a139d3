// Stand-in for the IDE platform's message bus (host code): a topic's publisher calls every listener subscribed to it.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = HashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    synchronized(subscribers) { subscribers.getOrPut(topic) { CopyOnWriteArrayList() } }.add(handler)
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      synchronized(subscribers) { subscribers[topic] }?.forEach { method.invoke(it, *(args ?: emptyArray())) }
      null
    })
}

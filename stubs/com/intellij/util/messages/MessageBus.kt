// Stand-in for the IDE platform's message bus (host code): a topic's publisher calls each listener
// subscribed to it through a connection that is not disconnected.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(subscriptions)

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for ((subscribed, listener) in subscriptions) {
        if (subscribed == topic) method.invoke(listener, *(args ?: emptyArray()))
      }
      null
    })
}

class MessageBusConnection(private val subscriptions: MutableList<Pair<Topic<*>, Any>>) {
  private val own = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    own.add(subscription)
    subscriptions.add(subscription)
  }

  fun disconnect() {
    subscriptions.removeAll(own)
  }
}

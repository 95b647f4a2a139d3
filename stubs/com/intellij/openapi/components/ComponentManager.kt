// Stand-in for the IDE platform's component manager (host code): services registered by class.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

open class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  fun <T> getService(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  /**
   * Same as getService here; in the platform, only getService creates a service on first request.
   */
  fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = getService(serviceClass)
}

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Throwable =
  RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")

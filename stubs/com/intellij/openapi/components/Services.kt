// Stand-in for the IDE platform's service accessors (host code): a registered service, or an error.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service<T>()

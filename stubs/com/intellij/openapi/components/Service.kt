// Stand-in for the IDE platform's @Service marker (host code).
package com.intellij.openapi.components

annotation class Service

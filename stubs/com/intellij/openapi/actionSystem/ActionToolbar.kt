// Stand-in for the IDE platform's action toolbar (host code).
package com.intellij.openapi.actionSystem

interface ActionToolbar

// Stand-in for the IDE platform's Navigatable (host code): something the user can navigate to.
package com.intellij.pom

interface Navigatable

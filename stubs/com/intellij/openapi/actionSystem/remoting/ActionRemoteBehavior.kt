// Stand-in for the IDE platform's remote action behaviours (host code): where an action runs, and a shared id for merged actions.
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior
}

interface ActionWithMergeId {
  val mergeId: String
}

// Stand-in for the IDE platform's build events and results (host code): plain event classes.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

open class BuildEvent(val id: Any, val parentId: Any?, val eventTime: Long, val message: String)

open class StartEvent(id: Any, parentId: Any?, eventTime: Long, message: String) : BuildEvent(id, parentId, eventTime, message)

class StartBuildEvent(val buildDescriptor: BuildDescriptor, message: String) :
  StartEvent(buildDescriptor.id, null, buildDescriptor.startTime, message)

open class FinishEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val result: EventResult) :
  BuildEvent(id, parentId, eventTime, message)

class FinishBuildEvent(id: Any, parentId: Any?, eventTime: Long, message: String, result: EventResult) :
  FinishEvent(id, parentId, eventTime, message, result)

class MessageEvent(
  id: Any, parentId: Any?, eventTime: Long, message: String,
  val kind: Kind, val group: String, val result: MessageEventResult, private val navigatable: Navigatable? = null,
) : BuildEvent(id, parentId, eventTime, message) {
  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }

  fun getNavigatable(project: Project): Navigatable? = navigatable
}

/**
 * Has no kind, unlike the platform's MessageEventResult, which gives a kind besides the details.
 */
class MessageEventResult(val details: String?)

class OutputBuildEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val isStdOut: Boolean) :
  BuildEvent(id, parentId, eventTime, message)

class ProgressBuildEvent(id: Any, parentId: Any?, eventTime: Long, message: String, val total: Long, val progress: Long, val unit: String) :
  BuildEvent(id, parentId, eventTime, message)

interface EventResult
class SuccessResult : EventResult
/**
 * Carries no failures, unlike the platform's FailureResult, which lists them.
 */
class FailureResult : EventResult
class SkippedResult : EventResult

// Stand-in for the rd protocol's generated build-event models (host code): plain data classes.
package com.jetbrains.rd.ide.model

/**
 * Plain data classes; every event carries the base's five fields, and only MessageEventModel
 * declares parentId as a non-null Int while the other events allow null.
 */
data class TextControlId(val id: String)

data class BuildDescriptorModel(
  val id: Int,
  val title: String,
  val workingDirectory: String,
  val startTime: Long,
  val isActivateToolWindowWhenAdded: Boolean?,
  val isActivateToolWindowWhenFailed: Boolean?,
  val isAutoFocusContent: Boolean?,
)

data class FilePositionModel(val path: String, val line: Int, val column: Int)

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }
enum class BuildResultKindModel { Success, Failure, Skipped, Other }

abstract class BuildEventModel {
  abstract val sessionId: Int
  abstract val id: Int
  abstract val parentId: Int?
  abstract val eventTime: Long
  abstract val message: String
}

data class StartBuildEventModel(
  val descriptor: BuildDescriptorModel, val textControlId: TextControlId?,
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class StartEventModel(
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class FinishBuildEventModel(
  val result: BuildResultKindModel,
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class FinishEventModel(
  val result: BuildResultKindModel,
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class MessageEventModel(
  val kind: MessageEventKind, val group: String, val navigatable: FilePositionModel?, val description: String?,
  override val sessionId: Int, override val id: Int, override val parentId: Int, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class OutputBuildEventModel(
  val isStdOut: Boolean,
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class ProgressBuildEventModel(
  val total: Long, val progress: Long, val unit: String,
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

data class PlainBuildEventModel(
  override val sessionId: Int, override val id: Int, override val parentId: Int?, override val eventTime: Long, override val message: String,
) : BuildEventModel()

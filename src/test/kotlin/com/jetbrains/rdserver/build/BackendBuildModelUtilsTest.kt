/*
 * Checks toProtocolModel for each build event kind against the model it should become. Every id in
 * a model comes from the project's ThreadSafeIdHolder, so the test asks the same holder for the
 * task's and the message's ids to build the expected values. The build's own id is read back from
 * the start event's model and reused in every later expectation.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.MessageEventResult
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class BackendBuildModelUtilsTest {
  /**
   * One holder is shared by the conversion and the test, so "task" and "m" map to the same ids on
   * both sides.
   */
  private val project = Project("p").apply { registerService(ThreadSafeIdHolder::class.java, ThreadSafeIdHolder()) }
  private val build = "build"
  private val task = "task"

  @Test
  fun `each kind of build event becomes its protocol model with ids from the project`() {
    // The descriptor's start time 5 appears as the event time in the start model, and the
    // auto-focus flag set here is part of its descriptor model.
    val descriptor = DefaultBuildDescriptor(build, "Build", "/w", 5).apply { isAutoFocusContent = true }
    val control = TextControlId("console")
    val start = StartBuildEvent(descriptor, "started").toProtocolModel(project, build, control)
    val buildId = start.id
    // The build id fills several id fields of the start model, and its parent is null.
    assertEquals(StartBuildEventModel(BuildDescriptorModel(buildId, "Build", "/w", 5, false, true, true), control,
                                      buildId, buildId, null, 5, "started"), start)

    val taskId = project.getService(ThreadSafeIdHolder::class.java)!!.getId(task)
    // A task's start event carries the build id on both sides of the task id, with its time 6 and
    // message.
    assertEquals(StartEventModel(buildId, taskId, buildId, 6, "task"), StartEvent(task, build, 6, "task").toProtocolModel(project, build))
    // A SkippedResult becomes the Skipped kind; below, a FailureResult on the build's finish
    // becomes Failure.
    assertEquals(FinishEventModel(BuildResultKindModel.Skipped, buildId, taskId, buildId, 7, "done"),
                 FinishEvent(task, build, 7, "done", SkippedResult()).toProtocolModel(project, build))
    assertEquals(FinishBuildEventModel(BuildResultKindModel.Failure, buildId, buildId, null, 8, "failed"),
                 FinishBuildEvent(build, null, 8, "failed", FailureResult()).toProtocolModel(project, build))
    // The output event's false flag is kept as the model's first field.
    assertEquals(OutputBuildEventModel(false, buildId, taskId, buildId, 9, "err"),
                 OutputBuildEvent(task, build, 9, "err", false).toProtocolModel(project, build))
    assertEquals(ProgressBuildEventModel(10, 3, "files", buildId, taskId, buildId, 10, "p"),
                 ProgressBuildEvent(task, build, 10, "p", 10, 3, "files").toProtocolModel(project, build))
    // An event with a null parent keeps null in the model's parent field.
    assertEquals(PlainBuildEventModel(buildId, taskId, null, 11, "plain"), BuildEvent(task, null, 11, "plain").toProtocolModel(project, build))

    val navigatable = FileNavigatable(FilePosition(File("/w/A.kt"), 2, 4))
    // The WARNING kind becomes Warning, and the result's "details" text is carried next to the
    // position.
    val message = MessageEvent("m", task, 12, "oops", MessageEvent.Kind.WARNING, "compiler", MessageEventResult("details"), navigatable)
    val messageId = project.getService(ThreadSafeIdHolder::class.java)!!.getId("m")
    assertEquals(MessageEventModel(MessageEventKind.Warning, "compiler", FilePositionModel("/w/A.kt", 2, 4), "details",
                                   buildId, messageId, taskId, 12, "oops"), message.toProtocolModel(project, build))
  }
}

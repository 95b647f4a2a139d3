/*
 * Converts IntelliJ build events into protocol models for a remote frontend. The main entry point
 * dispatches on the runtime event type and fills one model class per case. Along the way it
 * converts the nested descriptor, result, message kind and file position with private helpers.
 * Every event, build and parent object is turned into an id through the project's
 * ThreadSafeIdHolder service, so that service must be registered before any conversion runs.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Kotlin takes the first matching branch, so StartBuildEvent and FinishBuildEvent are tested
 * before the general StartEvent and FinishEvent. That way the build-level models, with their
 * descriptor and console id, win when both branches match. A null parentId stays null in every
 * branch except MessageEvent. There it is replaced by 0 through logIfNull, with an error logged.
 * Any event type not listed falls through to PlainBuildEventModel.
 */
fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel = when (this) {
    is StartBuildEvent -> StartBuildEventModel(
        descriptor = buildDescriptor.toProtocolModel(project),
        textControlId = consoleTextControlId,
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    is StartEvent -> StartEventModel(
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    is FinishBuildEvent -> FinishBuildEventModel(
        result = result.toProtocolModel(),
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    is FinishEvent -> FinishEventModel(
        result = result.toProtocolModel(),
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    is MessageEvent -> MessageEventModel(
        kind = kind.toProtocolModel(),
        group = group,
        navigatable = getNavigatable(project)?.toProtocolModel(),
        description = result.details,
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = project.getIdFrom(parentId.logIfNull(0)),
        eventTime = eventTime,
        message = message
    )
    is OutputBuildEvent -> OutputBuildEventModel(
        isStdOut = isStdOut,
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    is ProgressBuildEvent -> ProgressBuildEventModel(
        total = total,
        progress = progress,
        unit = unit,
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
    else -> PlainBuildEventModel(
        sessionId = project.getIdFrom(buildId),
        id = project.getIdFrom(id),
        parentId = parentId?.let { project.getIdFrom(it) },
        eventTime = eventTime,
        message = message
    )
}

/**
 * Looks up the service on every call instead of caching it. If the service is absent,
 * serviceNotFoundError is thrown rather than returning a null id, so a conversion either yields
 * ids for all fields or fails as a whole.
 */
private fun Project.getIdFrom(value: Any) = (getService(ThreadSafeIdHolder::class.java)
    ?: throw serviceNotFoundError(this, ThreadSafeIdHolder::class.java)).getId(value)

/**
 * Only file-backed navigatables yield a position. Any other Navigatable, or a FileNavigatable
 * whose fileDescriptor is null, gives null, and the message is then sent without a location.
 */
private fun Navigatable.toProtocolModel() = if (this !is FileNavigatable) null
else fileDescriptor?.let { descriptor -> FilePositionModel(descriptor.file.path, descriptor.line, descriptor.column) }

/**
 * The when is used as an expression over an enum, so it must cover every constant. A new
 * MessageEvent.Kind value would stop this from compiling until it is mapped.
 */
private fun MessageEvent.Kind.toProtocolModel() = when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
}

/**
 * Results other than success, failure or skipped, including custom EventResult implementations,
 * are reported as Other rather than rejected.
 */
private fun EventResult.toProtocolModel(): BuildResultKindModel = when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
}

/**
 * The three tool-window flags exist only on DefaultBuildDescriptor. For any other BuildDescriptor
 * the safe cast gives null, and all three flags are sent as null.
 */
private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel {
    val defaultBuildDescriptor = this as? DefaultBuildDescriptor

    return BuildDescriptorModel(
        id = project.getIdFrom(id),
        title = title,
        workingDirectory = workingDir,
        startTime = startTime,
        isActivateToolWindowWhenAdded = defaultBuildDescriptor?.isActivateToolWindowWhenAdded,
        isActivateToolWindowWhenFailed = defaultBuildDescriptor?.isActivateToolWindowWhenFailed,
        isAutoFocusContent = defaultBuildDescriptor?.isAutoFocusContent
    )
}

// Logs an error and falls back to the default when the value is missing
private fun <T> T?.logIfNull(default: T): T {
    // Non-null values pass through unchanged with no logging. For example, a parentId of 42
    // returns 42.
    if (this != null) return this
    // The logger is keyed to BuildHost, so these errors appear under that class's category rather
    // than this file's.
    Logger.getInstance(BuildHost::class.java).error("Looks like incompatible protocol between back and front. Can't find id of parent.")
    // With a null parentId, the caller receives the default and passes it on to getIdFrom. The
    // message is still sent, with a parent id derived from 0.
    return default
}

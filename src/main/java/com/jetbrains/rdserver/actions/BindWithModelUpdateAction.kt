/*
 * Forwards an AsyncActionUpdateRequest to the host's updateAction and returns the resulting
 * PresentationModel, suspending while that call runs.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel

internal suspend fun BackendAsyncActionHost.bindWithModelUpdateAction(request: AsyncActionUpdateRequest): PresentationModel {
  return updateAction(request)
}

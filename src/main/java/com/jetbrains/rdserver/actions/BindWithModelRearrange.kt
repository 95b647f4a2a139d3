/*
 * Hands an AsyncActionRearrangeRequest to rearrangeActions and returns its
 * AsyncActionGroupExpandResponse, the same response type that group expansion produces.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal suspend fun BackendAsyncActionHost.bindWithModelRearrange(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse {
  return rearrangeActions(request)
}

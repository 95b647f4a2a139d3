// Stand-in for the rd protocol's generated request-response models (host code): the client's requests with
// their send time, the backend's responses, and the model that carries them under the documents-operation
// model, each created once per protocol.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

abstract class RdRequest

data class RdTelemetry(val entries: Map<String, String>)

data class RdRequestHolder(val request: RdRequest, val requestId: Long, val telemetry: RdTelemetry? = null)

data class RdRequests(val requests: List<RdRequestHolder>, val timestamp: Long)

data class RdPatch(val expectedItemVersions: Map<Long, Long>)

sealed class RdResponse

data class RdSuccessResponse(val patch: RdPatch?, val requestId: Long, val telemetry: RdTelemetry? = null) : RdResponse()

data class RdRetryResponse(val message: String?, val patch: RdPatch?, val requestId: Long) : RdResponse()

data class RdFailureResponse(val message: String?, val requestId: Long) : RdResponse()

data class RdResponses(val responses: List<RdResponse>, val timestamp: Long)

class RequestResponseModel {
  val requestsWithTime = Signal<RdRequests>()
  val responsesWithTime = Signal<RdResponses>()
  val backendBound = Property(false)
}

class DocumentsOperationModel {
  internal val requestResponse = RequestResponseModel()
}

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class.java) { DocumentsOperationModel() }

val DocumentsOperationModel.requestResponseModel: RequestResponseModel get() = requestResponse

// Stand-in for the rd protocol's generated browser query models (host code): plain data classes.
package com.jetbrains.rd.ide.model

data class RdCefFrame(val identifier: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()

// Stand-in for the rd protocol's generated SSH agent models (host code): plain data classes.
package com.jetbrains.codeWithMe.model

data class SshKeyIdentity(val keyBlob: ByteArray, val keyComment: ByteArray)

class RequestIdentitiesArg(val requesterProcessInfo: String?)

class SignRequestArg(val publicKey: ByteArray, val data: ByteArray, val flags: UInt, val requesterProcessInfo: String?, val details: String?)

sealed class SignRequestResult
class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
object FailureSignRequestResult : SignRequestResult()

// Stand-in for the IDE platform's account service (host code, a sign-in service): its answer types only;
// a licence answer always refuses.
package com.intellij.ui

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String, val email: String)
  data class JbaServiceConfiguration(val accountUrl: String)
  enum class LoginMode { AUTH, REGISTER }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    object LoginRequired : LicenseListResult()
    data class RequestDeclined(val message: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }
}

// Stand-in for the rd platform's generated account model (host code): the client's auth data and the
// account requests the client side answers.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

class JbaInfoModel {
  val jbaAuthData = Property<JbaAuthData?>(null)
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val performLogin = RdCall<LoginParams, JbaLoginResult>()
  val getAvailableLicenses = RdCall<GetLicensesParams, JbaLicenseListResult>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, JbaLicenseListResult>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, JbaLicenseListResult>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, JbaAgreementAcceptanceResult>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class.java) { JbaInfoModel() }

data class JbaUser(val id: String, val loginName: String, val email: String)
data class JbaAuthData(val jbaUser: JbaUser?, val idToken: String?)
data class JbaServiceConfigurationModel(val accountUrl: String)
enum class JbaLoginMode { AUTH, REGISTER }
data class LoginParams(val loginMode: JbaLoginMode, val authProviderId: String?)
data class GetLicensesParams(val productCode: String)
data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)
data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)
data class JbaLoginResult(val user: JbaUser?, val errorMessage: String?)
/** A licence request is refused: the client asks for a login, or declines with a message. */
data class JbaLicenseListResult(val loginRequired: Boolean, val message: String)
data class JbaAgreementAcceptanceResult(val errorMessage: String?)

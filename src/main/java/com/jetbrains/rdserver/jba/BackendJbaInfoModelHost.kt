/*
 * Forwards account and licensing requests for one client session over that session's protocol
 * model and converts the replies back into JBAccountInfoService types. Each suspend method wraps
 * its arguments in a model params object, awaits the remote call with startSuspending, and maps
 * the reply with fromModel. Auth state is exposed as reactive views of the model's jbaAuthData.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  companion object {
    /**
     * Each session gets its own instance from that session's service container.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service<BackendJbaInfoModelHost>()
  }

  /**
   * Being a getter, the model is looked up from the session's protocol on each access instead of
   * being stored.
   */
  private val jbaInfoModel: JbaInfoModel get() = session.protocol.jbaInfoModel

  /**
   * Follows jbaAuthData and holds null when there is no auth data or it carries no user.
   */
  val userData = jbaInfoModel.jbaAuthData.map {
    it?.jbaUser?.fromModel()
  }

  val idToken = jbaInfoModel.jbaAuthData.map {
    it?.idToken
  }

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    val model = jbaInfoModel.getServiceConfiguration.startSuspending(Unit)
    return model.fromModel()
  }

  suspend fun performLogin(
    loginMode: JBAccountInfoService.LoginMode,
    authProviderId: String?
  ): JBAccountInfoService.LoginResult {
    val model = jbaInfoModel.performLogin.startSuspending(
      LoginParams(loginMode.toModel(), authProviderId)
    )
    return model.fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    val model = jbaInfoModel.getAvailableLicenses.startSuspending(GetLicensesParams(productCode))
    return model.fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    // The params constructor takes the consent options before the product code.
    val model = jbaInfoModel.issueTrialLicense.startSuspending(
      IssueTrialLicenseParams(consentOptions, productCode)
    )
    return model.fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult {
    // The dry run sends the same params as a license query, so only the product code goes across.
    val model = jbaInfoModel.issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode))
    return model.fromModel()
  }

  suspend fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version
  ): JBAccountInfoService.AgreementAcceptanceResult {
    val model = jbaInfoModel.recordAgreementAcceptance.startSuspending(
      RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())
    )
    return model.fromModel()
  }
}

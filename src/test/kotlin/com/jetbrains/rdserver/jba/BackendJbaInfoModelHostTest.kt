/*
 * Checks that BackendJbaInfoModelHost follows the client's jbaInfoModel on the session protocol.
 * The test plays the client: it sets auth data and handlers on the same model the host reads. Auth
 * data shows up in the host's user data and id token. Each host request reaches the client's
 * handler with converted parameters, and each answer comes back as the matching
 * JBAccountInfoService result.
 */
package com.jetbrains.rdserver.jba

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  /**
   * The protocol is registered on the session, so session.protocol resolves and host and test
   * share one model.
   */
  private val session = ClientAppSession(ClientId("guest"), "guest", false, true).apply {
    registerService(IProtocol::class.java, IProtocol("guest"))
  }
  private val client = session.protocol.jbaInfoModel
  private val user = JbaUser("1", "jo", "jo@example.com")

  @Test
  fun `user data and id token follow the client's auth data`() {
    val host = BackendJbaInfoModelHost(session)
    assertEquals(null, host.userData.value)
    // The user's three fields become JBAData, and the token becomes the id token.
    client.jbaAuthData.set(JbaAuthData(user, "token"))
    assertEquals(JBAData("1", "jo", "jo@example.com"), host.userData.value)
    assertEquals("token", host.idToken.value)
    // Clearing the auth data clears the token.
    client.jbaAuthData.set(null)
    assertEquals(null, host.idToken.value)
  }

  @Test
  fun `requests reach the client side and its answers come back converted`() = runBlocking {
    val host = BackendJbaInfoModelHost(session)
    val seen = mutableListOf<Any>()
    // Each handler records the parameters it got, so the order of the host calls can be checked at
    // the end.
    client.getServiceConfiguration.set { seen.add(it); JbaServiceConfigurationModel("https://account") }
    client.performLogin.set { seen.add(it); JbaLoginResult(user, null) }
    // A true flag with an empty message becomes LoginRequired; a false flag with a message becomes
    // RequestDeclined carrying it.
    client.getAvailableLicenses.set { seen.add(it); JbaLicenseListResult(true, "") }
    client.issueTrialLicense.set { seen.add(it); JbaLicenseListResult(false, "no trial") }
    client.issueTrialLicenseDryRun.set { seen.add(it); JbaLicenseListResult(false, "no dry run") }
    client.recordAgreementAcceptance.set { seen.add(it); JbaAgreementAcceptanceResult("refused") }

    assertEquals(JbaServiceConfiguration("https://account"), host.getServiceConfiguration())
    assertEquals(LoginResult.LoginSuccessful(JBAData("1", "jo", "jo@example.com")), host.performLogin(LoginMode.REGISTER, "github"))
    assertEquals(LicenseListResult.LoginRequired, host.getAvailableLicenses("XX"))
    assertEquals(LicenseListResult.RequestDeclined("no trial"), host.issueTrialLicense("XX", listOf("mail")))
    // The dry run sends the same parameters as getAvailableLicenses, for product "YY".
    assertEquals(LicenseListResult.RequestDeclined("no dry run"), host.dryRunIssueTrialLicense("YY"))
    // Version(2, 1) is sent as "2.1", and the "refused" answer becomes a Failure with that text.
    assertEquals(AgreementAcceptanceResult.Failure("refused"), host.recordAgreementAcceptance("XX", "eua", Version(2, 1)))
    // The trial parameters list the addresses before the product code, the reverse of the host
    // call's order.
    assertEquals(listOf(Unit, LoginParams(JbaLoginMode.REGISTER, "github"), GetLicensesParams("XX"),
                        IssueTrialLicenseParams(listOf("mail"), "XX"), GetLicensesParams("YY"),
                        RecordAgreementAcceptanceParams("XX", "eua", "2.1")), seen)
  }
}

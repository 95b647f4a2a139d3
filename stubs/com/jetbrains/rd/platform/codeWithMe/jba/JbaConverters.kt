// Stand-in for the rd platform's account model converters (host code): model values to account service types and back.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.JbaLicenseListResult
import com.jetbrains.rd.ide.model.JbaLoginMode
import com.jetbrains.rd.ide.model.JbaLoginResult
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUser

fun JbaUser.fromModel(): JBAData = JBAData(id, loginName, email)

fun JbaServiceConfigurationModel.fromModel(): JbaServiceConfiguration = JbaServiceConfiguration(accountUrl)

fun LoginMode.toModel(): JbaLoginMode = JbaLoginMode.valueOf(name)

fun JbaLoginResult.fromModel(): LoginResult =
  user?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage.orEmpty())

fun JbaLicenseListResult.fromModel(): LicenseListResult =
  if (loginRequired) LicenseListResult.LoginRequired else LicenseListResult.RequestDeclined(message)

fun JbaAgreementAcceptanceResult.fromModel(): AgreementAcceptanceResult =
  errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success

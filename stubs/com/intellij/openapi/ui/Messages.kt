// Stand-in for the IDE platform's message dialogs (host code): a Swing option dialog.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
  const val OK = 0
  const val CANCEL = 2

  @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  /**
   * The project is ignored and the dialog gets no parent window, unlike the IDE platform's
   * project-owned dialog.
   */
  @JvmStatic fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    val choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                              icon, arrayOf(okText, cancelText), okText)
    return if (choice == 0) OK else CANCEL
  }
}

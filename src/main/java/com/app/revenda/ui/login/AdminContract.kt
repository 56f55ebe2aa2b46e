/*
 * Declares what an admin screen offers a presenter: alerts, a loader toggle with optional texts,
 * and opening the main UI.
 */
package com.app.revenda.ui.login

interface AdminContract {
    interface View {
        fun showAlert(title: String, message: String)
        fun showLoader(flag: Boolean, title: String?, message: String?)
        fun showMainUi()
    }
}

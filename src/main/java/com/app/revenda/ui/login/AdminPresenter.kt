/*
 * Holds the admin view between attachView and detachView; the ApiInterface is fixed when the
 * presenter is built.
 */
package com.app.revenda.ui.login

import com.app.revenda.data.remote.ApiInterface

class AdminPresenter(private val apiInterface: ApiInterface) {

    private var view: AdminContract.View? = null

    fun attachView(view: AdminContract.View) {
        this.view = view
    }

    fun detachView() {
        this.view = null
    }

    fun start() {
    }
}

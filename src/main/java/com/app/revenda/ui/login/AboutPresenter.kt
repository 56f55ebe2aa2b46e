/*
 * Sends a password change to the API and shows the outcome as an alert on the attached
 * AboutFragment. Results that arrive after detachView are dropped, because the view is then null.
 */
package com.app.revenda.ui.login

import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.about.AboutFragment

class AboutPresenter(private val apiInterface: ApiInterface) {

    private var view: AboutFragment? = null


    fun attachView(view: AboutFragment) {
        this.view = view
    }

    fun detachView() {
        this.view = null
    }

    fun start(){
    }

    fun alterarSenha(oldSenha: String, newSenha: String){
        val updateSenha = mapOf(
            "newSenha" to newSenha,
            "oldSenha" to oldSenha
        )
        apiInterface.sendEvent(
            RevendaAPIEvent.alterarSenha,
            fields = updateSenha,
            String::class.java
        ){ res ->
            if (res.error != null){
                // An error takes precedence over data, and an error without a message shows
                // "Indefinido". A response with neither error nor data still ends in an error
                // alert.
                view?.showAlert("Erro!", "${res.error?.message ?: "Indefinido"}")
            }else if (res.data != null){
                view?.showAlert("Sucesso!", "Alterada")
            } else{
                view?.showAlert("Erro!", "Houve algum problema na alteração de senha")
            }
        }
    }
}

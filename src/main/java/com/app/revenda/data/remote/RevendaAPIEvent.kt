/*
 * Lists the API's events, each with a fixed numeric id from 1 to 4.
 */
package com.app.revenda.data.remote

enum class RevendaAPIEvent(val eventId: Int) {
    login(1),
    getStartupInfo(2),
    atualizarToken(3),
    alterarSenha(4)
}

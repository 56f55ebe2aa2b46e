package com.app.revenda

import android.util.Log
import com.app.revenda.data.remote.TcpService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Lives as long as the Application; its coroutines run on the main thread.
val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

fun launchAuthentication(api: TcpService, tag: String) {
    Log.d(tag, "Atualizando autenticação em ${api.apiAddress}")
    api.authenticate()
}

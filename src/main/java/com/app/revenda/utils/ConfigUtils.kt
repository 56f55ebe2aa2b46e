package com.app.revenda.utils

import com.app.revenda.BuildConfig

object ConfigUtils {
    // The update server's URL at index, from the app's config, else the build's endpoint.
    fun loadUrlUpdate(index: Int): String {
        return StartupDataHelper.loadAppConfig()?.listUrlUpdate?.getOrNull(index) ?: BuildConfig.UPDATE_ENDPOINT
    }
}

/*
 * Checks the update server and hands a newer APK to the installer. Both files are fetched by
 * appending version and app.apk to the first update URL from the config. The APK is shared with
 * the installer through the app's FileProvider.
 */
package com.app.revenda.utils

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.app.revenda.BuildConfig
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitString
import com.github.kittinunf.fuel.coroutines.awaitUnit
import java.io.File

class UpdateHelper {

    /**
     * Asks the update server for its version code. A newer one is downloaded, with progress, and
     * handed to the package installer. Failures throw to the caller.
     */
    suspend fun checkForUpdate(
        activity: Activity,
        showUiForSameVersion: Boolean,
        progress: (readed: Long, total: Long) -> Unit
    ) {
        val url = ConfigUtils.loadUrlUpdate(0)
        // toInt throws NumberFormatException on a body that is not a number, and that exception
        // reaches the caller.
        val version = Fuel.get("${url}version").awaitString().trim().toInt()
        if (version > BuildConfig.VERSION_CODE) {
            // Every update is downloaded to the same file in the cache directory.
            val apk = File(activity.cacheDir, "update.apk")
            Fuel.download("${url}app.apk").fileDestination { _, _ -> apk }.progress(progress).awaitUnit()
            // The authority must match the provider declared as APPLICATION_ID.fileprovider; the
            // read grant lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.fileprovider", apk)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } else if (version == BuildConfig.VERSION_CODE && showUiForSameVersion) {
            // An equal version shows this toast only when the caller asks for it, and a lower
            // version on the server does nothing.
            Toast.makeText(activity, "O aplicativo já está atualizado", Toast.LENGTH_LONG).show()
        }
    }
}

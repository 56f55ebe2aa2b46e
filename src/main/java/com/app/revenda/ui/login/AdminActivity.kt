/*
 * Admin screen where the user picks or types an API base URL, saves it and checks for app updates.
 * onCreate builds the presenter, shows the app version and fills a list of configured URLs. Saving
 * stores the URL, reloads config on the application and reconnects the API service, then opens
 * LoginActivity and finishes. The update button stays disabled while UpdateHelper runs in
 * lifecycleScope, and download progress is reported to the progress bar.
 */
package com.app.revenda.ui.login

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.app.revenda.BuildConfig
import com.app.revenda.RevendaApplication
import com.app.revenda.databinding.ActivityAdminBinding
import com.app.revenda.databinding.ItemTextviewSimpleBinding
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.UpdateHelper
import kotlinx.coroutines.launch

class AdminActivity : AppCompatActivity(), AdminContract.View {

    private lateinit var presenter: AdminPresenter
    private lateinit var binding: ActivityAdminBinding

    private var progressDialog: ProgressDialog? = null

    /**
     * UpdateHelper calls this as its progress callback. Both values are converted with toInt, so
     * 1500 of 3000 bytes sets max 3000 and progress 1500, a half-full bar.
     */
    fun progressFunction(
        bytesRead: Long,
        total: Long
    ) {
        binding.pbAdmin.max = total.toInt()
        binding.pbAdmin.progress = bytesRead.toInt()
    }

    /**
     * A loadConfig failure is only logged. The finally block still stores the URL typed in, reloads
     * config, reconnects the API service and opens the login screen, so saving always leaves this
     * screen.
     */
    private fun save(view: View){
        try {
            StartupDataHelper.loadConfig()

        }catch (e: Exception){
            Log.d("Admin", "$e")
        }finally {
            StartupDataHelper.saveUrl(binding.edUrl.text.toString())
            (application as RevendaApplication).loadConfigData()

            (application as RevendaApplication).reconnectApiService()

            showMainUi()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The presenter uses the application's defaultApi. The view is attached before start and
        // detached again in onDestroy.
        presenter = AdminPresenter((this.application as RevendaApplication).defaultApi)
        presenter.attachView(this)
        presenter.start()


        val appConfig = StartupDataHelper.loadAppConfig()
        binding.lbVersaoAdmin.text = "Versão: ${BuildConfig.VERSION_NAME}"

        // Inserir Urls das URl em edt url
        val inflater = layoutInflater
        // When loadAppConfig or its listUrl is null, no URL entries are added.
        appConfig?.listUrl?.forEach { url ->
            val itemBinding = ItemTextviewSimpleBinding.inflate(inflater, binding.llUrls, false)
            itemBinding.text1.text = url
            // Tapping an entry only copies its URL into the edit field. Nothing is stored until
            // the save button is pressed.
            itemBinding.root.setOnClickListener {
                binding.edUrl.setText(url)
            }
            binding.llUrls.addView(itemBinding.root)
        }

        binding.btSalvarAdmin.setOnClickListener {
            save(it)
        }

        binding.btAtualizarApp.setOnClickListener {
            // chamar o updater
            updateApp()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                di.dismiss()
            }
            .show()
    }

    override fun showLoader(flag: Boolean, title: String?, message: String?) {
        if (flag) {
            // The dialog is indeterminate and not cancelable, and it always shows the same text.
            progressDialog = ProgressDialog.show(this, "", "Autenticando...", true, false)
        }else {
            // The safe call makes hiding a no-op if no dialog was ever shown.
            progressDialog?.dismiss()
        }
    }

    override fun showMainUi() {
        startActivity(Intent(this@AdminActivity, LoginActivity::class.java))
        // Finishing removes the admin screen, so Back from login does not return here.
        finish()
    }

    fun updateApp(){
        // The button is disabled to avoid overlapping update checks. It is re-enabled in finally
        // whether the check succeeds or throws.
        binding.btAtualizarApp.isEnabled = false
        lifecycleScope.launch {
            try {
                val updateHelper = UpdateHelper()
                updateHelper.checkForUpdate(
                    this@AdminActivity,
                    showUiForSameVersion = true,
                    this@AdminActivity::progressFunction
                )
            } catch (e: Exception) {
                Toast.makeText(
                    this@AdminActivity,
                    "Falha ao verificar atualização: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs on the UI thread in finally, so the button comes back after success and
                // after failure alike.
                runOnUiThread { binding.btAtualizarApp.isEnabled = true }
            }
        }
    }
}

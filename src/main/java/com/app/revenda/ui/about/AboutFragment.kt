/*
 * Shows the password-change form. Once the view exists, it builds an AboutPresenter on the
 * application's default API, attaches itself and starts the presenter. Each click on the change
 * button passes the current and new password texts, untrimmed, to the presenter. The presenter is
 * dropped when the view ends, and a new one is built the next time onViewCreated runs. showAlert
 * puts up a titled message in a dialog with a single OK button.
 */
package com.app.revenda.ui.about

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.app.revenda.RevendaApplication
import com.app.revenda.databinding.FragmentAboutBinding
import com.app.revenda.ui.login.AboutPresenter

class AboutFragment : Fragment() {

    private lateinit var presenter: AboutPresenter
    private lateinit var binding: FragmentAboutBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        binding = FragmentAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val application = requireActivity().application as RevendaApplication
        presenter = AboutPresenter(application.getDefaultApi(requireContext()))
        presenter.attachView(this)
        presenter.start()

        binding.btAlterarSenha.setOnClickListener {
            presenter.alterarSenha(binding.edSenhaAtual.text.toString(), binding.edNovaSenha.text.toString())
        }
    }

    override fun onDestroyView() {
        // Detaching clears the presenter's reference to this fragment before the view and its
        // binding go away.
        presenter.detachView()
        super.onDestroyView()
    }

    fun showAlert(title: String, message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

// Written as the view binder compiler would generate it for res/layout/fragment_about.xml.
package com.app.revenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.app.revenda.R;

/**
 * Holds the password-change form's views for AboutFragment, found once by id.
 */
public final class FragmentAboutBinding {
  /**
   * The layout's root must be a LinearLayout, because bind casts it to one.
   */
  private final LinearLayout rootView;

  public final EditText edSenhaAtual;

  public final EditText edNovaSenha;

  public final Button btAlterarSenha;

  private FragmentAboutBinding(LinearLayout rootView, EditText edSenhaAtual, EditText edNovaSenha, Button btAlterarSenha) {
    this.rootView = rootView;
    this.edSenhaAtual = edSenhaAtual;
    this.edNovaSenha = edNovaSenha;
    this.btAlterarSenha = btAlterarSenha;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated with no parent, so it gets no layout params from a parent and stays
   * detached.
   */
  public static FragmentAboutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with false and then calling addView only when attachToParent is set keeps parent's
   * layout params. Attaching needs a non-null parent.
   */
  public static FragmentAboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing id becomes a null field; a view of the wrong class makes this cast throw.
   */
  public static FragmentAboutBinding bind(View rootView) {
    return new FragmentAboutBinding((LinearLayout) rootView, (EditText) rootView.findViewById(R.id.edSenhaAtual), (EditText) rootView.findViewById(R.id.edNovaSenha), (Button) rootView.findViewById(R.id.btAlterarSenha));
  }
}

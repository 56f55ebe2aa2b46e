// Written as the view binder compiler would generate it for res/layout/activity_login.xml.
package com.app.revenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.app.revenda.R;

/**
 * Holds the login layout's fields and buttons, looked up once by id, so LoginActivity reads them
 * as fields.
 */
public final class ActivityLoginBinding {
  /**
   * Cast to LinearLayout in bind, so the layout's root element must be a LinearLayout.
   */
  private final LinearLayout rootView;

  public final EditText edLogin;

  public final EditText edSenha;

  public final Button btEntrar;

  public final Button btAdmin;

  private ActivityLoginBinding(LinearLayout rootView, EditText edLogin, EditText edSenha, Button btEntrar, Button btAdmin) {
    this.rootView = rootView;
    this.edLogin = edLogin;
    this.edSenha = edSenha;
    this.btEntrar = btEntrar;
    this.btAdmin = btAdmin;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent: the root takes no layout params from one and is attached nowhere.
   */
  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so parent only shapes the layout params; addView runs only for
   * attachToParent, and then parent must not be null.
   */
  public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * An id absent from the layout gives a null field rather than an error; a mismatched view type
   * throws ClassCastException right here.
   */
  public static ActivityLoginBinding bind(View rootView) {
    return new ActivityLoginBinding((LinearLayout) rootView, (EditText) rootView.findViewById(R.id.edLogin), (EditText) rootView.findViewById(R.id.edSenha), (Button) rootView.findViewById(R.id.btEntrar), (Button) rootView.findViewById(R.id.btAdmin));
  }
}

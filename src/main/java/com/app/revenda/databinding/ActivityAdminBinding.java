// Written as the view binder compiler would generate it for res/layout/activity_admin.xml.
package com.app.revenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.app.revenda.R;

/**
 * Holds the admin layout's views, each looked up once by id, so callers can reach them as fields.
 */
public final class ActivityAdminBinding {
  /**
   * bind casts the inflated root to LinearLayout, so the layout's top element must be a
   * LinearLayout.
   */
  private final LinearLayout rootView;

  public final TextView lbVersaoAdmin;

  public final LinearLayout llUrls;

  public final EditText edUrl;

  public final Button btSalvarAdmin;

  public final Button btAtualizarApp;

  public final ProgressBar pbAdmin;

  private ActivityAdminBinding(LinearLayout rootView, TextView lbVersaoAdmin, LinearLayout llUrls, EditText edUrl, Button btSalvarAdmin, Button btAtualizarApp, ProgressBar pbAdmin) {
    this.rootView = rootView;
    this.lbVersaoAdmin = lbVersaoAdmin;
    this.llUrls = llUrls;
    this.edUrl = edUrl;
    this.btSalvarAdmin = btSalvarAdmin;
    this.btAtualizarApp = btAtualizarApp;
    this.pbAdmin = pbAdmin;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from one and is never attached.
   */
  public static ActivityAdminBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated with false so that parent only supplies layout params. It is added by
   * hand, and only when attachToParent is true, which then needs a non-null parent.
   */
  public static ActivityAdminBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing id leaves a null field here instead of failing. A view of another type makes its
   * cast throw ClassCastException when the binding is built.
   */
  public static ActivityAdminBinding bind(View rootView) {
    return new ActivityAdminBinding((LinearLayout) rootView, (TextView) rootView.findViewById(R.id.lbVersaoAdmin), (LinearLayout) rootView.findViewById(R.id.llUrls), (EditText) rootView.findViewById(R.id.edUrl), (Button) rootView.findViewById(R.id.btSalvarAdmin), (Button) rootView.findViewById(R.id.btAtualizarApp), (ProgressBar) rootView.findViewById(R.id.pbAdmin));
  }
}

// Written as the view binder compiler would generate it for res/layout/item_textview_simple.xml.
package com.app.revenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.app.revenda.R;

/**
 * Binds a layout whose only view is a TextView, so the root and text1 are the same view.
 */
public final class ItemTextviewSimpleBinding {
  private final TextView rootView;

  public final TextView text1;

  /**
   * Both arguments are the same object, coming from bind.
   */
  private ItemTextviewSimpleBinding(TextView rootView, TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  public TextView getRoot() {
    return rootView;
  }

  public static ItemTextviewSimpleBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the view to parent only when attachToParent is true,
   * which requires a parent.
   */
  public static ItemTextviewSimpleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_textview_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast once and passed twice, so it must itself be a TextView, and no id lookup
   * happens.
   */
  public static ItemTextviewSimpleBinding bind(View rootView) {
    return new ItemTextviewSimpleBinding((TextView) rootView, (TextView) rootView);
  }
}

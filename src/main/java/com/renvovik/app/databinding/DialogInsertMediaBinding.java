/*
 * Binds the insert media dialog layout, a LinearLayout holding two EditText fields, to typed
 * references. Both inflate overloads end in bind. bind requires both IDs and otherwise throws with
 * the missing view's resource name.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class DialogInsertMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etMediaDesc;

  @NonNull
  public final EditText etMediaUrl;

  /**
   * Private and reached only from bind once both EditText views are found.
   */
  private DialogInsertMediaBinding(@NonNull LinearLayout rootView, @NonNull EditText etMediaDesc,
      @NonNull EditText etMediaUrl) {
    this.rootView = rootView;
    this.etMediaDesc = etMediaDesc;
    this.etMediaUrl = etMediaUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInsertMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so the returned value is always the layout root. When
   * attachToParent is true a non-null parent is required, since addView is called on it.
   */
  @NonNull
  public static DialogInsertMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_insert_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInsertMediaBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // If etMediaDesc is missing, the block exits at once, so the message names it even when
    // etMediaUrl is missing too.
    missingId: {
      id = R.id.etMediaDesc;
      EditText etMediaDesc = ViewBindings.findChildViewById(rootView, id);
      if (etMediaDesc == null) {
        break missingId;
      }

      id = R.id.etMediaUrl;
      EditText etMediaUrl = ViewBindings.findChildViewById(rootView, id);
      if (etMediaUrl == null) {
        break missingId;
      }

      // The root must be a LinearLayout, because the cast throws ClassCastException for any other
      // view type.
      return new DialogInsertMediaBinding((LinearLayout) rootView, etMediaDesc, etMediaUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one forum item layout to typed fields: a LinearLayout with name and description text
 * views. inflate creates the view tree from R.layout.item_forum and passes it to bind. bind can
 * also wrap a view inflated elsewhere, as long as it holds both IDs and its root is a
 * LinearLayout.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ItemForumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvForumDesc;

  @NonNull
  public final TextView tvForumName;

  private ItemForumBinding(@NonNull LinearLayout rootView, @NonNull TextView tvForumDesc,
      @NonNull TextView tvForumName) {
    this.rootView = rootView;
    this.tvForumDesc = tvForumDesc;
    this.tvForumName = tvForumName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemForumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and adds the root to the parent only when attachToParent is true. A true
   * flag with a null parent throws NullPointerException.
   */
  @NonNull
  public static ItemForumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_forum, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemForumBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // tvForumDesc is looked up before tvForumName, so a layout missing both reports only
    // tvForumDesc.
    missingId: {
      id = R.id.tvForumDesc;
      TextView tvForumDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvForumDesc == null) {
        break missingId;
      }

      id = R.id.tvForumName;
      TextView tvForumName = ViewBindings.findChildViewById(rootView, id);
      if (tvForumName == null) {
        break missingId;
      }

      // Reached only when both lookups returned views. The cast requires the root to be a
      // LinearLayout.
      return new ItemForumBinding((LinearLayout) rootView, tvForumDesc, tvForumName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

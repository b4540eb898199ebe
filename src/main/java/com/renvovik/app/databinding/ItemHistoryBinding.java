/*
 * Gives typed access to one history item layout: a LinearLayout root with a title text view and a
 * meta text view. Instances come from inflate, which builds the tree from R.layout.item_history
 * and calls bind, or from bind on an existing view. bind returns only when both IDs resolve, so
 * neither field is ever null.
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

public final class ItemHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHistoryMeta;

  @NonNull
  public final TextView tvHistoryTitle;

  private ItemHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHistoryMeta,
      @NonNull TextView tvHistoryTitle) {
    this.rootView = rootView;
    this.tvHistoryMeta = tvHistoryMeta;
    this.tvHistoryTitle = tvHistoryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, then adds the root to the parent only if attachToParent is true. In that
   * case the parent must not be null.
   */
  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // tvHistoryMeta is tried first. If it is absent, the block ends there and the message names
    // it, whether or not tvHistoryTitle exists.
    missingId: {
      id = R.id.tvHistoryMeta;
      TextView tvHistoryMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryMeta == null) {
        break missingId;
      }

      id = R.id.tvHistoryTitle;
      TextView tvHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new ItemHistoryBinding((LinearLayout) rootView, tvHistoryMeta, tvHistoryTitle);
    }
    // At this point id is the ID whose lookup returned null, and getResourceName gives its
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to one row of the blacklist layout: a LinearLayout root with an unblock
 * button and an info text view. Each inflate call, or each view passed to bind, gets its own
 * instance. A caller that keeps that instance can reach both children without searching the tree
 * again.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ItemBlacklistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnUnblock;

  @NonNull
  public final TextView tvBlockInfo;

  /**
   * Private, so both view fields are set only by bind after their lookups succeed.
   */
  private ItemBlacklistBinding(@NonNull LinearLayout rootView, @NonNull Button btnUnblock,
      @NonNull TextView tvBlockInfo) {
    this.rootView = rootView;
    this.btnUnblock = btnUnblock;
    this.tvBlockInfo = tvBlockInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBlacklistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent and attachToParent false, the row takes layout parameters from the parent but is
   * not added to it. With true it is added here through addView, which needs a non-null parent.
   */
  @NonNull
  public static ItemBlacklistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_blacklist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBlacklistBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // Checks btnUnblock before tvBlockInfo. id keeps whichever was tried last, so the exception
    // reports the first view that is absent.
    missingId: {
      id = R.id.btnUnblock;
      Button btnUnblock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnblock == null) {
        break missingId;
      }

      id = R.id.tvBlockInfo;
      TextView tvBlockInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockInfo == null) {
        break missingId;
      }

      return new ItemBlacklistBinding((LinearLayout) rootView, btnUnblock, tvBlockInfo);
    }
    // Only reached through a break, so id is the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

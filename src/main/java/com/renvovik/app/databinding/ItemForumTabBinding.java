/*
 * Wraps the forum tab layout, whose root view is itself a Button, so this binding does no child
 * lookups. getRoot and btnForumTab return the same object. Both inflate overloads pass the
 * inflated button to bind.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvovik.app.R;

public final class ItemForumTabBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button btnForumTab;

  private ItemForumTabBinding(@NonNull Button rootView, @NonNull Button btnForumTab) {
    this.rootView = rootView;
    this.btnForumTab = btnForumTab;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemForumTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemForumTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_forum_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * No ID search is done here. A null root throws NullPointerException with the message rootView,
   * and a root that is not a Button throws ClassCastException at the cast.
   */
  @NonNull
  public static ItemForumTabBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both constructor arguments are this one cast view, so the two fields always hold the same
    // Button.
    Button btnForumTab = (Button) rootView;
    return new ItemForumTabBinding((Button) rootView, btnForumTab);
  }
}

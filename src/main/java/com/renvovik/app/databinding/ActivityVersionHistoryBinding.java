/*
 * Gives typed access to the three child views of the version history layout under a LinearLayout
 * root: a back button, a RecyclerView and a text view. Both inflate overloads funnel into bind.
 * bind looks up the three IDs in order and builds the object only when all are present, so every
 * field of an existing instance is non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityVersionHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnVersionHistoryBack;

  @NonNull
  public final RecyclerView recyclerVersionHistory;

  @NonNull
  public final TextView tvVersionHistoryEmpty;

  /**
   * Only bind calls this, after all three views have been found.
   */
  private ActivityVersionHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnVersionHistoryBack, @NonNull RecyclerView recyclerVersionHistory,
      @NonNull TextView tvVersionHistoryEmpty) {
    this.rootView = rootView;
    this.btnVersionHistoryBack = btnVersionHistoryBack;
    this.recyclerVersionHistory = recyclerVersionHistory;
    this.tvVersionHistoryEmpty = tvVersionHistoryEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVersionHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVersionHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false, so a given parent only supplies layout parameters. The
    // root is added by hand afterwards, so the method still returns the inflated root rather than
    // the parent.
    View root = inflater.inflate(R.layout.activity_version_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout that holds all three IDs. A missing ID ends in
   * NullPointerException, and a different root type ends in ClassCastException at the construction
   * step.
   */
  @NonNull
  public static ActivityVersionHistoryBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    missingId: {
      id = R.id.btnVersionHistoryBack;
      Button btnVersionHistoryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnVersionHistoryBack == null) {
        break missingId;
      }

      id = R.id.recyclerVersionHistory;
      RecyclerView recyclerVersionHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerVersionHistory == null) {
        break missingId;
      }

      id = R.id.tvVersionHistoryEmpty;
      TextView tvVersionHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionHistoryEmpty == null) {
        break missingId;
      }

      return new ActivityVersionHistoryBinding((LinearLayout) rootView, btnVersionHistoryBack,
          recyclerVersionHistory, tvVersionHistoryEmpty);
    }
    // Only reached through a break. At that point id names the first lookup that came back null,
    // for example R.id.recyclerVersionHistory when the back button was found but the list was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

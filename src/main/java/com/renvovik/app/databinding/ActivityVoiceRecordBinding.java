/*
 * Binds the voice record layout to typed fields: a ScrollView root containing two buttons and a
 * status text view. Callers get an instance from either inflate overload, or from bind on a view
 * that is already inflated. bind checks each of the three IDs and never builds a partial binding.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityVoiceRecordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnVoiceHoldToTalk;

  @NonNull
  public final Button btnVoiceRecord;

  @NonNull
  public final TextView tvVoiceStatus;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ActivityVoiceRecordBinding(@NonNull ScrollView rootView,
      @NonNull Button btnVoiceHoldToTalk, @NonNull Button btnVoiceRecord,
      @NonNull TextView tvVoiceStatus) {
    this.rootView = rootView;
    this.btnVoiceHoldToTalk = btnVoiceHoldToTalk;
    this.btnVoiceRecord = btnVoiceRecord;
    this.tvVoiceStatus = tvVoiceStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, if given, is used only for layout parameters during inflation. It is added to only
   * when attachToParent is true, and in that case it must be non-null.
   */
  @NonNull
  public static ActivityVoiceRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_voice_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceRecordBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // Lookups run in field order, and id is overwritten before each one, so the exception below
    // reports exactly the view that was missing. For example, a layout lacking only tvVoiceStatus
    // gets past both buttons and fails with that ID.
    missingId: {
      id = R.id.btnVoiceHoldToTalk;
      Button btnVoiceHoldToTalk = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceHoldToTalk == null) {
        break missingId;
      }

      id = R.id.btnVoiceRecord;
      Button btnVoiceRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceRecord == null) {
        break missingId;
      }

      id = R.id.tvVoiceStatus;
      TextView tvVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceStatus == null) {
        break missingId;
      }

      // The cast assumes the root of the layout is a ScrollView. Binding any other container
      // throws ClassCastException here, even when all three children exist.
      return new ActivityVoiceRecordBinding((ScrollView) rootView, btnVoiceHoldToTalk,
          btnVoiceRecord, tvVoiceStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

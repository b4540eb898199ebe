/*
 * Holds typed references to the controls of the audio player dialog layout under a LinearLayout
 * root: play/pause and stop buttons, a SeekBar and three text views. An instance comes from
 * inflate, which creates the view tree and hands it to bind, or from bind called directly on a
 * view inflated elsewhere. bind requires all six child IDs. Callers can then read the public
 * fields without null checks, because the constructor is reached only after every lookup has
 * succeeded.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class DialogAudioPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPlayPause;

  @NonNull
  public final Button btnStop;

  /**
   * The only SeekBar in the layout. The binding just holds the reference and sets no range or
   * listener on it.
   */
  @NonNull
  public final SeekBar seekAudio;

  @NonNull
  public final TextView tvAudioDesc;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvTotalTime;

  private DialogAudioPlayerBinding(@NonNull LinearLayout rootView, @NonNull Button btnPlayPause,
      @NonNull Button btnStop, @NonNull SeekBar seekAudio, @NonNull TextView tvAudioDesc,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.btnPlayPause = btnPlayPause;
    this.btnStop = btnStop;
    this.seekAudio = seekAudio;
    this.tvAudioDesc = tvAudioDesc;
    this.tvCurrentTime = tvCurrentTime;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and then calls addView only when asked, so the return value is always the
   * dialog root. attachToParent true needs a non-null parent.
   */
  @NonNull
  public static DialogAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_audio_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks the six IDs in declaration order and stops at the first one absent below rootView. For
   * example, if the layout lacked both seekAudio and tvTotalTime, only seekAudio would be
   * reported, because the later lookups never run.
   */
  @NonNull
  public static DialogAudioPlayerBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    missingId: {
      id = R.id.btnPlayPause;
      Button btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.seekAudio;
      SeekBar seekAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekAudio == null) {
        break missingId;
      }

      id = R.id.tvAudioDesc;
      TextView tvAudioDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDesc == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and throws ClassCastException otherwise.
      return new DialogAudioPlayerBinding((LinearLayout) rootView, btnPlayPause, btnStop, seekAudio,
          tvAudioDesc, tvCurrentTime, tvTotalTime);
    }
    // Builds the message from the resource name of id rather than its number, so the failing view
    // is readable in the stack trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

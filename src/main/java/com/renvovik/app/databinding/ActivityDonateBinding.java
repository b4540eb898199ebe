/*
 * Binds the donate screen's layout to typed fields. Both inflate overloads build the view tree and
 * pass its root to bind, which looks up four buttons and two image views by id and returns one
 * object holding them with the root. If any child is absent, binding stops with a
 * NullPointerException naming that id, so callers get a complete object or an exception.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityDonateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnOpenAlipay;

  @NonNull
  public final Button btnOpenWechat;

  @NonNull
  public final Button btnSaveAlipay;

  @NonNull
  public final Button btnSaveWechat;

  @NonNull
  public final ImageView ivAlipayQr;

  @NonNull
  public final ImageView ivWechatQr;

  private ActivityDonateBinding(@NonNull ScrollView rootView, @NonNull Button btnOpenAlipay,
      @NonNull Button btnOpenWechat, @NonNull Button btnSaveAlipay,
      @NonNull Button btnSaveWechat, @NonNull ImageView ivAlipayQr,
      @NonNull ImageView ivWechatQr) {
    this.rootView = rootView;
    this.btnOpenAlipay = btnOpenAlipay;
    this.btnOpenWechat = btnOpenWechat;
    this.btnSaveAlipay = btnSaveAlipay;
    this.btnSaveWechat = btnSaveWechat;
    this.ivAlipayQr = ivAlipayQr;
    this.ivWechatQr = ivWechatQr;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDonateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root has no container to size its layout params against, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDonateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach false and added afterwards, so root stays the
    // inflated layout rather than the parent; with attachToParent true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_donate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDonateBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id held in `id`.
    int id;
    missingId: {
      // Ids are checked in this fixed order. If the first three exist but btnSaveWechat is absent,
      // id holds that id when the block is left, and only that first gap is reported.
      id = R.id.btnOpenAlipay;
      Button btnOpenAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAlipay == null) {
        break missingId;
      }

      id = R.id.btnOpenWechat;
      Button btnOpenWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWechat == null) {
        break missingId;
      }

      id = R.id.btnSaveAlipay;
      Button btnSaveAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAlipay == null) {
        break missingId;
      }

      id = R.id.btnSaveWechat;
      Button btnSaveWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveWechat == null) {
        break missingId;
      }

      id = R.id.ivAlipayQr;
      ImageView ivAlipayQr = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayQr == null) {
        break missingId;
      }

      id = R.id.ivWechatQr;
      ImageView ivWechatQr = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatQr == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the given root is not a ScrollView.
      return new ActivityDonateBinding((ScrollView) rootView, btnOpenAlipay, btnOpenWechat,
          btnSaveAlipay, btnSaveWechat, ivAlipayQr, ivWechatQr);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed fields for the seventeen named child views of the user profile layout: seven
 * buttons, one LinearLayout and nine text views, all under a ScrollView root. Both inflate
 * overloads end in bind, and bind can also be called directly on a view inflated elsewhere. bind
 * looks up each ID in a fixed order and builds the object only when every lookup succeeds, so
 * every public field of an existing instance is non-null. getRoot returns the ScrollView at the
 * top of the layout.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityUserProfileBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. It is the same view that bind received, cast to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAddFriend;

  @NonNull
  public final Button btnCheckIn;

  @NonNull
  public final Button btnFans;

  @NonNull
  public final Button btnFollow;

  @NonNull
  public final Button btnFriends;

  @NonNull
  public final Button btnMyPosts;

  @NonNull
  public final Button btnMyThreads;

  @NonNull
  public final LinearLayout layoutExtra;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvFollows;

  @NonNull
  public final TextView tvGroup;

  @NonNull
  public final TextView tvOnline;

  @NonNull
  public final TextView tvPosts;

  @NonNull
  public final TextView tvRegDate;

  @NonNull
  public final TextView tvSign;

  @NonNull
  public final TextView tvThreads;

  @NonNull
  public final TextView tvUsername;

  /**
   * Private, so instances come only from bind, which passes each argument only after checking it
   * for null.
   */
  private ActivityUserProfileBinding(@NonNull ScrollView rootView, @NonNull Button btnAddFriend,
      @NonNull Button btnCheckIn, @NonNull Button btnFans, @NonNull Button btnFollow,
      @NonNull Button btnFriends, @NonNull Button btnMyPosts, @NonNull Button btnMyThreads,
      @NonNull LinearLayout layoutExtra, @NonNull TextView tvCredits, @NonNull TextView tvFollows,
      @NonNull TextView tvGroup, @NonNull TextView tvOnline, @NonNull TextView tvPosts,
      @NonNull TextView tvRegDate, @NonNull TextView tvSign, @NonNull TextView tvThreads,
      @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.btnAddFriend = btnAddFriend;
    this.btnCheckIn = btnCheckIn;
    this.btnFans = btnFans;
    this.btnFollow = btnFollow;
    this.btnFriends = btnFriends;
    this.btnMyPosts = btnMyPosts;
    this.btnMyThreads = btnMyThreads;
    this.layoutExtra = layoutExtra;
    this.tvCredits = tvCredits;
    this.tvFollows = tvFollows;
    this.tvGroup = tvGroup;
    this.tvOnline = tvOnline;
    this.tvPosts = tvPosts;
    this.tvRegDate = tvRegDate;
    this.tvSign = tvSign;
    this.tvThreads = tvThreads;
    this.tvUsername = tvUsername;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a
   * container.
   */
  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and adds the root afterwards. The parent still
   * supplies layout parameters during inflation, and the method returns the inflated root rather
   * than the parent. Passing attachToParent true with a null parent throws a NullPointerException
   * from addView.
   */
  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ScrollView at the top of this layout. Any other root type makes the cast
   * at the end throw ClassCastException, even when all children are found.
   */
  @NonNull
  public static ActivityUserProfileBinding bind(@NonNull View rootView) {
    // Breaks out to the exception below on the first missing view.
    int id;
    // id always holds the last ID tried, so after a break it names the missing view. For example,
    // if btnAddFriend is found but btnCheckIn is not, the block exits with id equal to
    // R.id.btnCheckIn and none of the later lookups run.
    missingId: {
      id = R.id.btnAddFriend;
      Button btnAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriend == null) {
        break missingId;
      }

      id = R.id.btnCheckIn;
      Button btnCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckIn == null) {
        break missingId;
      }

      id = R.id.btnFans;
      Button btnFans = ViewBindings.findChildViewById(rootView, id);
      if (btnFans == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      Button btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnFriends;
      Button btnFriends = ViewBindings.findChildViewById(rootView, id);
      if (btnFriends == null) {
        break missingId;
      }

      id = R.id.btnMyPosts;
      Button btnMyPosts = ViewBindings.findChildViewById(rootView, id);
      if (btnMyPosts == null) {
        break missingId;
      }

      id = R.id.btnMyThreads;
      Button btnMyThreads = ViewBindings.findChildViewById(rootView, id);
      if (btnMyThreads == null) {
        break missingId;
      }

      id = R.id.layoutExtra;
      LinearLayout layoutExtra = ViewBindings.findChildViewById(rootView, id);
      if (layoutExtra == null) {
        break missingId;
      }

      id = R.id.tvCredits;
      TextView tvCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCredits == null) {
        break missingId;
      }

      id = R.id.tvFollows;
      TextView tvFollows = ViewBindings.findChildViewById(rootView, id);
      if (tvFollows == null) {
        break missingId;
      }

      id = R.id.tvGroup;
      TextView tvGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup == null) {
        break missingId;
      }

      id = R.id.tvOnline;
      TextView tvOnline = ViewBindings.findChildViewById(rootView, id);
      if (tvOnline == null) {
        break missingId;
      }

      id = R.id.tvPosts;
      TextView tvPosts = ViewBindings.findChildViewById(rootView, id);
      if (tvPosts == null) {
        break missingId;
      }

      id = R.id.tvRegDate;
      TextView tvRegDate = ViewBindings.findChildViewById(rootView, id);
      if (tvRegDate == null) {
        break missingId;
      }

      id = R.id.tvSign;
      TextView tvSign = ViewBindings.findChildViewById(rootView, id);
      if (tvSign == null) {
        break missingId;
      }

      id = R.id.tvThreads;
      TextView tvThreads = ViewBindings.findChildViewById(rootView, id);
      if (tvThreads == null) {
        break missingId;
      }

      id = R.id.tvUsername;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null views.
      return new ActivityUserProfileBinding((ScrollView) rootView, btnAddFriend, btnCheckIn,
          btnFans, btnFollow, btnFriends, btnMyPosts, btnMyThreads, layoutExtra, tvCredits,
          tvFollows, tvGroup, tvOnline, tvPosts, tvRegDate, tvSign, tvThreads, tvUsername);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message shows
    // which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

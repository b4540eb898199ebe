/*
 * Wraps the about screen's inflated view tree: a ScrollView root plus typed references to twelve
 * named child views. Callers get an instance either from inflate, which inflates
 * R.layout.activity_about and passes the result to bind, or by calling bind on a view that is
 * already inflated. bind looks up each child by its R.id constant and builds the binding only when
 * every lookup succeeds, so every public field of a built instance is non-null. The fields are
 * final and the instance holds no other state, so the references never change after construction.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityAboutBinding implements ViewBinding {
    public final Button btnAboutCheckUpdate;
    public final Button btnAgreement;
    public final Button btnContactQQ;
    public final Button btnCopyName;
    public final Button btnGuide;
    public final Button btnJoinGroup;
    public final Button btnOfficialWebsite;
    public final Button btnPrivacy;
    public final Button btnSaveQrcode;
    public final Button btnViewVersionHistory;
    public final ImageView ivQrcode;
    /**
     * The view that was passed to bind, cast to ScrollView and returned as-is by getRoot.
     */
    private final ScrollView rootView;
    public final TextView tvAboutVersion;

    /**
     * Private, so bind is the only way to build an instance; it only stores the references it is
     * given in the matching fields.
     */
    private ActivityAboutBinding(ScrollView rootView, Button btnAboutCheckUpdate, Button btnAgreement, Button btnContactQQ, Button btnCopyName, Button btnGuide, Button btnJoinGroup, Button btnOfficialWebsite, Button btnPrivacy, Button btnSaveQrcode, Button btnViewVersionHistory, ImageView ivQrcode, TextView tvAboutVersion) {
        this.rootView = rootView;
        this.btnAboutCheckUpdate = btnAboutCheckUpdate;
        this.btnAgreement = btnAgreement;
        this.btnContactQQ = btnContactQQ;
        this.btnCopyName = btnCopyName;
        this.btnGuide = btnGuide;
        this.btnJoinGroup = btnJoinGroup;
        this.btnOfficialWebsite = btnOfficialWebsite;
        this.btnPrivacy = btnPrivacy;
        this.btnSaveQrcode = btnSaveQrcode;
        this.btnViewVersionHistory = btnViewVersionHistory;
        this.ivQrcode = ivQrcode;
        this.tvAboutVersion = tvAboutVersion;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment, so the root gets no layout
     * parameters from a parent.
     */
    public static ActivityAboutBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityAboutBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Always inflates with attachToRoot false, so any parent only supplies layout parameters;
        // attaching happens through the explicit addView below.
        View root = layoutInflater.inflate(R.layout.activity_about, viewGroup, false);
        // When attachToParent is true, viewGroup must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityAboutBinding bind(View view) {
        // id always holds the ID currently being looked up, so when a lookup returns null the
        // exception below names that view. Lookups run in field order and stop at the first view
        // that is missing.
        int id = R.id.btnAboutCheckUpdate;
        Button btnAboutCheckUpdate = ViewBindings.findChildViewById(view, id);
        if (btnAboutCheckUpdate != null) {
            id = R.id.btnAgreement;
            Button btnAgreement = ViewBindings.findChildViewById(view, id);
            if (btnAgreement != null) {
                id = R.id.btnContactQQ;
                Button btnContactQQ = ViewBindings.findChildViewById(view, id);
                if (btnContactQQ != null) {
                    id = R.id.btnCopyName;
                    Button btnCopyName = ViewBindings.findChildViewById(view, id);
                    if (btnCopyName != null) {
                        id = R.id.btnGuide;
                        Button btnGuide = ViewBindings.findChildViewById(view, id);
                        if (btnGuide != null) {
                            id = R.id.btnJoinGroup;
                            Button btnJoinGroup = ViewBindings.findChildViewById(view, id);
                            if (btnJoinGroup != null) {
                                id = R.id.btnOfficialWebsite;
                                Button btnOfficialWebsite = ViewBindings.findChildViewById(view, id);
                                if (btnOfficialWebsite != null) {
                                    id = R.id.btnPrivacy;
                                    Button btnPrivacy = ViewBindings.findChildViewById(view, id);
                                    if (btnPrivacy != null) {
                                        id = R.id.btnSaveQrcode;
                                        Button btnSaveQrcode = ViewBindings.findChildViewById(view, id);
                                        if (btnSaveQrcode != null) {
                                            id = R.id.btnViewVersionHistory;
                                            Button btnViewVersionHistory = ViewBindings.findChildViewById(view, id);
                                            if (btnViewVersionHistory != null) {
                                                id = R.id.ivQrcode;
                                                ImageView ivQrcode = ViewBindings.findChildViewById(view, id);
                                                if (ivQrcode != null) {
                                                    id = R.id.tvAboutVersion;
                                                    TextView tvAboutVersion = ViewBindings.findChildViewById(view, id);
                                                    if (tvAboutVersion != null) {
                                                        // Casting view to ScrollView throws
                                                        // ClassCastException if bind is given a root of
                                                        // another type.
                                                        return new ActivityAboutBinding((ScrollView) view, btnAboutCheckUpdate, btnAgreement, btnContactQQ, btnCopyName, btnGuide, btnJoinGroup, btnOfficialWebsite, btnPrivacy, btnSaveQrcode, btnViewVersionHistory, ivQrcode, tvAboutVersion);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null. For example, if btnGuide is absent, id still
        // equals R.id.btnGuide and the message ends with that view's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}

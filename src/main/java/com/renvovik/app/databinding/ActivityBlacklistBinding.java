/*
 * Holds typed references to the blacklist screen's back button, list and empty-state text, all
 * found inside a LinearLayout root. inflate builds the view tree from R.layout.activity_blacklist
 * and hands it to bind. bind looks up the three children by ID and returns a binding only when all
 * of them exist; otherwise it throws, naming the missing view.
 */
package com.renvovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvovik.app.R;

public final class ActivityBlacklistBinding implements ViewBinding {
    public final Button btnBlacklistBack;
    public final RecyclerView recyclerBlacklist;
    private final LinearLayout rootView;
    public final TextView tvBlacklistEmpty;

    private ActivityBlacklistBinding(LinearLayout rootView, Button btnBlacklistBack, RecyclerView recyclerBlacklist, TextView tvBlacklistEmpty) {
        this.rootView = rootView;
        this.btnBlacklistBack = btnBlacklistBack;
        this.recyclerBlacklist = recyclerBlacklist;
        this.tvBlacklistEmpty = tvBlacklistEmpty;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityBlacklistBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflates without attaching and, if requested, adds the root to viewGroup afterwards; in that
     * case viewGroup must not be null.
     */
    public static ActivityBlacklistBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.activity_blacklist, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityBlacklistBinding bind(View view) {
        // Each step reassigns id before its lookup, so the exception below reports the view that
        // was not found. For example, a missing list leaves id at R.id.recyclerBlacklist.
        int id = R.id.btnBlacklistBack;
        Button btnBlacklistBack = ViewBindings.findChildViewById(view, id);
        if (btnBlacklistBack != null) {
            id = R.id.recyclerBlacklist;
            RecyclerView recyclerBlacklist = ViewBindings.findChildViewById(view, id);
            if (recyclerBlacklist != null) {
                id = R.id.tvBlacklistEmpty;
                TextView tvBlacklistEmpty = ViewBindings.findChildViewById(view, id);
                if (tvBlacklistEmpty != null) {
                    // The root itself is cast to LinearLayout, so a root of another type fails
                    // here with ClassCastException.
                    return new ActivityBlacklistBinding((LinearLayout) view, btnBlacklistBack, recyclerBlacklist, tvBlacklistEmpty);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}

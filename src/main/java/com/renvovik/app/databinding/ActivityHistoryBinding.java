/*
 * Binds the history screen: bind looks up the clear button, back button, list and empty-state text
 * inside a LinearLayout root and stores them in final public fields. Both inflate methods build
 * the tree from R.layout.activity_history and then call bind. As a result, an instance exists only
 * when all four children were found.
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

public final class ActivityHistoryBinding implements ViewBinding {
    public final Button btnClearHistory;
    public final Button btnHistoryBack;
    public final RecyclerView recyclerHistory;
    /**
     * Kept private and exposed only through getRoot, typed as LinearLayout.
     */
    private final LinearLayout rootView;
    public final TextView tvHistoryEmpty;

    private ActivityHistoryBinding(LinearLayout rootView, Button btnClearHistory, Button btnHistoryBack, RecyclerView recyclerHistory, TextView tvHistoryEmpty) {
        this.rootView = rootView;
        this.btnClearHistory = btnClearHistory;
        this.btnHistoryBack = btnHistoryBack;
        this.recyclerHistory = recyclerHistory;
        this.tvHistoryEmpty = tvHistoryEmpty;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityHistoryBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * viewGroup may be null only when attachToParent is false; when it is true, viewGroup receives
     * the root through addView.
     */
    public static ActivityHistoryBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.activity_history, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityHistoryBinding bind(View view) {
        // Lookups run in the order of the fields and stop at the first null. id is updated before
        // each lookup, so it always names the view just searched for.
        int id = R.id.btnClearHistory;
        Button btnClearHistory = ViewBindings.findChildViewById(view, id);
        if (btnClearHistory != null) {
            id = R.id.btnHistoryBack;
            Button btnHistoryBack = ViewBindings.findChildViewById(view, id);
            if (btnHistoryBack != null) {
                id = R.id.recyclerHistory;
                RecyclerView recyclerHistory = ViewBindings.findChildViewById(view, id);
                if (recyclerHistory != null) {
                    id = R.id.tvHistoryEmpty;
                    TextView tvHistoryEmpty = ViewBindings.findChildViewById(view, id);
                    if (tvHistoryEmpty != null) {
                        return new ActivityHistoryBinding((LinearLayout) view, btnClearHistory, btnHistoryBack, recyclerHistory, tvHistoryEmpty);
                    }
                }
            }
        }
        // Thrown as a NullPointerException carrying the resource name of the missing view. For
        // example, when only the empty-state text view is absent from the layout, the message
        // names R.id.tvHistoryEmpty's resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}

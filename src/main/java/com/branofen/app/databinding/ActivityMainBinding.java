/*
 * Holds typed references to the views of the activity_main layout so callers reach them through
 * fields instead of repeated lookups. inflate builds the layout, optionally attaches it to a
 * parent, and passes the root to bind. bind finds each required child by id and fails fast if any
 * is absent. The fields are final and set once in the constructor, so a binding reflects exactly
 * the view tree it was built from.
 */
package com.branofen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.branofen.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, and typed as LinearLayout because bind casts the inflated root
     * to that class.
     */
    private final LinearLayout rootView;

    public final TextView btnRefresh;
    public final LinearLayout empty;
    public final TextView emptySub;
    public final RecyclerView grid;
    public final ProgressBar loading;
    public final TextView status;
    public final LinearLayout tabs;

    private ActivityMainBinding(LinearLayout rootView,
            TextView btnRefresh, LinearLayout empty, TextView emptySub,
            RecyclerView grid, ProgressBar loading, TextView status,
            LinearLayout tabs) {
        this.rootView = rootView;
        this.btnRefresh = btnRefresh;
        this.empty = empty;
        this.emptySub = emptySub;
        this.grid = grid;
        this.loading = loading;
        this.status = status;
        this.tabs = tabs;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passes a null parent, so the root is inflated with no parent to resolve its layout
        // parameters against and comes back unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches directly; the view is added afterwards so the returned root is
        // the layout itself, and parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;

        // Each lookup stores its id before searching, so breaking out of this block leaves the id
        // of the first missing view for the error message below.
        missingId:
        {
            id = R.id.btn_refresh;
            TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.empty;
            LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.empty_sub;
            TextView emptySub = ViewBindings.findChildViewById(rootView, id);
            if (emptySub == null) {
                break missingId;
            }

            id = R.id.grid;
            RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
            if (grid == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.tabs;
            LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, btnRefresh, empty, emptySub, grid,
                    loading, status, tabs);
        }
        // Lookups run in field-name order, so if both empty and grid were missing the message
        // would name only the first one, for example com.branofen.app:id/empty.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

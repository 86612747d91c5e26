/*
 * Binds the item_event layout, holding references to its six text views. inflate builds the layout
 * and passes the root to bind, which locates each view by id and throws if any is absent. Every
 * returned binding therefore has all of its fields set.
 */
package com.branofen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.branofen.app.R;

public final class ItemEventBinding implements ViewBinding {
    /**
     * bind casts the root to LinearLayout, so a layout whose root uses another class fails there.
     */
    private final LinearLayout rootView;

    public final TextView eyebrow;
    public final TextView liveBadge;
    public final TextView meta;
    public final TextView quality;
    public final TextView sources;
    public final TextView title;

    private ItemEventBinding(LinearLayout rootView,
            TextView eyebrow, TextView liveBadge, TextView meta,
            TextView quality, TextView sources, TextView title) {
        this.rootView = rootView;
        this.eyebrow = eyebrow;
        this.liveBadge = liveBadge;
        this.meta = meta;
        this.quality = quality;
        this.sources = sources;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ItemEventBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemEventBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // When a parent is given but attachToParent is false, inflate still uses the parent to
        // build the root's layout parameters without adding it.
        View root = inflater.inflate(R.layout.item_event, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemEventBinding bind(View rootView) {
        int id;

        // Lookups are sequential and stop at the first absent view; views found before it are
        // discarded when the block is left.
        missingId:
        {
            id = R.id.eyebrow;
            TextView eyebrow = ViewBindings.findChildViewById(rootView, id);
            if (eyebrow == null) {
                break missingId;
            }

            id = R.id.live_badge;
            TextView liveBadge = ViewBindings.findChildViewById(rootView, id);
            if (liveBadge == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.quality;
            TextView quality = ViewBindings.findChildViewById(rootView, id);
            if (quality == null) {
                break missingId;
            }

            id = R.id.sources;
            TextView sources = ViewBindings.findChildViewById(rootView, id);
            if (sources == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Each call builds a new binding, so binding the same row view twice yields two
            // objects referencing the same children.
            return new ItemEventBinding((LinearLayout) rootView, eyebrow, liveBadge, meta, quality,
                    sources, title);
        }
        // getResourceName turns the failing id into a readable name, for example
        // com.branofen.app:id/live_badge when only that lookup returns null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

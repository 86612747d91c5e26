/*
 * Wraps the activity_player layout, giving typed access to the video surface, its loading, status
 * and error views, the title and quality labels, and the top and bottom bars with the stream chip
 * row. Creation goes through inflate, which inflates the layout and delegates to bind. bind
 * resolves all nine children by id before constructing, so every field of a returned binding was
 * found non-null. Callers that already hold an inflated view can call bind directly with its root.
 */
package com.branofen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.branofen.app.R;

public final class ActivityPlayerBinding implements ViewBinding {
    /**
     * bind casts the inflated root to FrameLayout, so the layout must use that class at its root.
     */
    private final FrameLayout rootView;

    public final LinearLayout bottomBar;
    public final TextView playerError;
    public final ProgressBar playerLoading;
    public final TextView playerStatus;
    public final TextView playerTitle;
    /**
     * The binding only holds this reference; it does not create or attach a player to the view.
     */
    public final PlayerView playerView;
    public final TextView qualityBadge;
    public final LinearLayout streamChips;
    public final LinearLayout topBar;

    private ActivityPlayerBinding(FrameLayout rootView,
            LinearLayout bottomBar, TextView playerError, ProgressBar playerLoading,
            TextView playerStatus, TextView playerTitle, PlayerView playerView,
            TextView qualityBadge, LinearLayout streamChips, LinearLayout topBar) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.playerError = playerError;
        this.playerLoading = playerLoading;
        this.playerStatus = playerStatus;
        this.playerTitle = playerTitle;
        this.playerView = playerView;
        this.qualityBadge = qualityBadge;
        this.streamChips = streamChips;
        this.topBar = topBar;
    }

    @Override
    public FrameLayout getRoot() { return rootView; }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        // With no parent the inflated root is returned detached and must be placed in a hierarchy
        // by the caller.
        return inflate(inflater, null, false);
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attaching afterwards keeps the return value the layout root; a null parent combined with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPlayerBinding bind(View rootView) {
        int id;

        // The labeled block lets any failed lookup jump straight to the error path, with id still
        // holding the view that could not be found.
        missingId:
        {
            id = R.id.bottom_bar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.player_error;
            TextView playerError = ViewBindings.findChildViewById(rootView, id);
            if (playerError == null) {
                break missingId;
            }

            id = R.id.player_loading;
            ProgressBar playerLoading = ViewBindings.findChildViewById(rootView, id);
            if (playerLoading == null) {
                break missingId;
            }

            id = R.id.player_status;
            TextView playerStatus = ViewBindings.findChildViewById(rootView, id);
            if (playerStatus == null) {
                break missingId;
            }

            id = R.id.player_title;
            TextView playerTitle = ViewBindings.findChildViewById(rootView, id);
            if (playerTitle == null) {
                break missingId;
            }

            id = R.id.player_view;
            // The generic lookup is cast to PlayerView on assignment, so a view of another class
            // at player_view fails here with ClassCastException.
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            id = R.id.quality_badge;
            TextView qualityBadge = ViewBindings.findChildViewById(rootView, id);
            if (qualityBadge == null) {
                break missingId;
            }

            id = R.id.stream_chips;
            LinearLayout streamChips = ViewBindings.findChildViewById(rootView, id);
            if (streamChips == null) {
                break missingId;
            }

            id = R.id.top_bar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            // Arguments must follow the constructor's parameter order; swapping two same-typed
            // views such as streamChips and topBar would still compile but wire the wrong views.
            return new ActivityPlayerBinding((FrameLayout) rootView, bottomBar, playerError,
                    playerLoading, playerStatus, playerTitle, playerView, qualityBadge, streamChips,
                    topBar);
        }
        // If, say, player_loading is missing, bottom_bar and player_error have already been found
        // and the exception names com.branofen.app:id/player_loading.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

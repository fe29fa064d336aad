/*
 * Lets the user pick tracks for one renderer. init reads the selector's current disabled flag and
 * override for that renderer and seeds the library view with them, and each change the view
 * reports is written back into the selector's parameters. The view is its own listener.
 * setMaterialDialog must be called before the first click for that click to close the dialog.
 */
package org.telnovik.exoplayer;

import android.app.Dialog;
import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import java.util.Collections;
import java.util.List;

/**
 * The library's track list for one renderer, bound to a DefaultTrackSelector: a click applies the
 * choice to the selector at once and dismisses the dialog holding the view.
 */
public class MChatTrackSelectionView extends TrackSelectionView implements TrackSelectionView.TrackSelectionListener {

    private DefaultTrackSelector trackSelector;
    private int rendererIndex;
    private Dialog dialog;

    public MChatTrackSelectionView(Context context) {
        super(context);
    }

    /**
     * Call this only after the selector has mapped tracks, because getCurrentMappedTrackInfo is
     * read here without a null check.
     */
    public void init(DefaultTrackSelector trackSelector, int rendererIndex, Context context) {
        this.trackSelector = trackSelector;
        this.rendererIndex = rendererIndex;
        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
        DefaultTrackSelector.SelectionOverride override = trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroups);
        init(trackSelector.getCurrentMappedTrackInfo(), rendererIndex, trackSelector.getParameters().getRendererDisabled(rendererIndex),
                override == null ? Collections.<DefaultTrackSelector.SelectionOverride>emptyList() : Collections.singletonList(override), null, this);
    }

    public void setMaterialDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onTrackSelectionChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters()
                .setRendererDisabled(rendererIndex, isDisabled).clearSelectionOverrides(rendererIndex);
        if (!overrides.isEmpty()) {
            builder.setSelectionOverride(rendererIndex, trackGroups, overrides.get(0));
        }
        trackSelector.setParameters(builder);
        // With no dialog set, the choice still applies but nothing is dismissed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

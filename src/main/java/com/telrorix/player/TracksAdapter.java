package com.telrorix.player;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Single-choice list of the settings dialog: one row per track, by its display name.
 */
public class TracksAdapter extends ArrayAdapter<String> {

    private final ArrayList<DcePlayerModel.DceTrack> tracks;

    public TracksAdapter(Context context, ArrayList<DcePlayerModel.DceTrack> tracks) {
        // Rows hold only the names. The track at a row's index is the one that row stands for.
        super(context, android.R.layout.simple_list_item_single_choice);
        this.tracks = tracks;
        for (DcePlayerModel.DceTrack track : tracks) {
            add(track.getDisplayName());
        }
    }

    /**
     * Checks the rows of the selected tracks.
     */
    public void initSelections(ListView list) {
        // Relies on rows and tracks sharing indices. setItemChecked has an effect only when the
        // list has a choice mode set.
        for (int index = 0; index < tracks.size(); index++) {
            list.setItemChecked(index, tracks.get(index).isSelected());
        }
    }

    /**
     * Returns the same list that was given, not a copy.
     */
    public ArrayList<DcePlayerModel.DceTrack> getTracks() {
        return tracks;
    }
}

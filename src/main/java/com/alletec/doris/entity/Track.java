/*
 * Describes one audio or text track for display: its name, language and ExoPlayer track type, all
 * fixed, plus a selection flag that can be changed after creation.
 */
package com.alletec.doris.entity;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;

public class Track {

    private final String name;
    private final String language;
    private final int trackType;

    /**
     * The only mutable field; callers flip it through setSelected to reflect the current choice.
     */
    private boolean isSelected;

    public Track(int trackType, String name, String language, boolean isSelected) {
        this.trackType = trackType;
        this.name = name;
        this.language = language;
        this.isSelected = isSelected;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Both predicates compare with the ExoPlayer track type constants, so a video or other track
     * answers false to both.
     */
    public boolean isAudio() {
        return trackType == C.TRACK_TYPE_AUDIO;
    }

    public boolean isSubtitle() {
        return trackType == C.TRACK_TYPE_TEXT;
    }

    @NonNull
    @Override
    public String toString() {
        return "Track{" +
                "trackType=" + trackType +
                ", name='" + name + '\'' +
                ", language='" + language + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }
}

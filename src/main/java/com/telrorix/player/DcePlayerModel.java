/*
 * Wraps an ExoPlayer and its DefaultTrackSelector so a settings UI can read and change playback
 * speed, audio and subtitle tracks, and the annotation flag held by Settings. Track lists are
 * rebuilt on every call from the selector's current mapped track info and the player's current
 * selections, with one DceTrack per distinct label-or-language name. The UI marks one entry as
 * selected and hands the list back, and selectTracks turns it into a selection override by
 * matching the same naming rule. No track state is kept between calls, so every list is empty
 * until the player has mapped tracks.
 */
package com.telrorix.player;

import android.text.TextUtils;

import com.telrorix.player.common.Logger;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.util.LanguageUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main part of the MVC model of the video player. This model understands the ExoPlayer interface and provides
 * simplified methods to manipulate playback speed, audio and subtitles tracks and annotations.
 */
public class DcePlayerModel {

    /**
     * Supplies the annotation flag and stream liveness; the model only forwards to it and keeps no
     * copy of either value.
     */
    public static interface Settings {

        public boolean areAnnotationsEnabled();
        public void enableAnnotations(boolean enable);
        public boolean isLive();
    }

    /**
     * One entry in a settings list; name is the key used both to merge duplicate groups in
     * getDceTracks and to find the group again in selectTracks, while language serves only
     * isMatching.
     */
    public class DceTrack {

        private final String    name;
        private final String    language;
        /**
         * The only mutable field: the UI flips it to mark the user's choice before passing the
         * list to setAudioTracks or setSubtitles.
         */
        private boolean         selected;

        public DceTrack(String trackName, String trackLanguage, boolean selected) {
            this.name = trackName;
            this.language = trackLanguage;
            this.selected = selected;
        }

        public DceTrack(String trackName, boolean selected) {
            this(trackName, null, selected);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName(){
            // Looks up a display string from name, which may be a label rather than a language
            // code.
            return DiceLocalizedStrings.getLangDisplayName(name);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean value) {
            selected = value;
        }

        /**
         * Matches either by exact name or by comparing this track's language with the argument
         * converted through LanguageUtils.toISO2Language.
         */
        public boolean isMatching(String audioTrackName){
            String other = LanguageUtils.toISO2Language(audioTrackName);
            return TextUtils.equals(name, audioTrackName) || TextUtils.equals(language, other);
        }
    }

    private final ExoPlayer                     player;
    private final DefaultTrackSelector          trackSelector;
    private final Settings                      settings;

    /**
     * Package-private, so only code in this package builds the model, supplying a selector and
     * settings that belong to the same player.
     */
    DcePlayerModel(final ExoPlayer player, final DefaultTrackSelector trackSelector, Settings settings) {
        this.player = player;
        this.trackSelector = trackSelector;
        this.settings = settings;
    }

    /**
     * Set the playback speed of the video player. Only values 0 (0.5x), 1 (1x) and 2 (1.5x) are supported. Any other
     * value results in a playback speed of 1x.
     * 
     * @param speed 0 (.5x), 1(1x) or 2(1.5x)
     */
    public void setPlaybackSpeed(int speed) {
        // Starts at 1x so any other argument, e.g. 5 or -1, leaves normal speed.
        float value = 1f;
        switch (speed) {
        case 0:
            value = .5f;
            break;

        case 2:
            value = 1.5f;

        default:
            ;
        }
        // Reuses the current pitch so only the speed changes.
        player.setPlaybackParameters(new PlaybackParameters(value, player.getPlaybackParameters().pitch));
    }

    /**
     * Get the playback speed.
     * 
     * @return 0 if .5x, 1 if 1x, 2 if 1.5x and -1 for an unexpected speed.
     */
    public int getPlaybackSpeed() {
        // Exact float comparisons work because 0.5, 1.0 and 1.5 are exactly representable; a speed
        // set elsewhere, such as 1.25, yields -1.
        float value = player.getPlaybackParameters().speed;
        int result = -1;
        if (value == 0.5f) {
            result = 0;
        } else if (value == 1.0f) {
            result = 1;
        } else if (value == 1.5f) {
            result = 2;
        }
        return result;
    }

    /**
     * The settings class enables/disables the annotations layer.
     */
    public void enableAnnotations(boolean enable) {
        settings.enableAnnotations(enable);
    }

    /**
     * Returns the state of the annotations layer.
     */
    public boolean areAnnotationsEnabled() {
        return settings.areAnnotationsEnabled();
    }

    public boolean areAudioTracksAvailable() {
        // Needs at least two tracks, since a single audio track offers no choice.
        return getDceTracks(C.TRACK_TYPE_AUDIO).size() > 1;
    }

    public boolean areSubtitlesAvailable() {
        // One track is enough, because getSubtitles adds an Off entry that gives the user a second
        // choice.
        return getDceTracks(C.TRACK_TYPE_TEXT).size() > 0;
    }

    /**
     * Returns playback renderer index by track type
     * @param trackType
     * @return render index by track type
     */
    private int findTrackTypeAvailable(final int trackType) {
        // Null until the player has mapped its tracks, in which case no renderer can be found.
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return -1;
        }

        for (int idx = 0; idx < mappedTrackInfo.getRendererCount(); ++idx) {
            // Renderers with no track groups are skipped, so the first renderer of the type that
            // has something to play is chosen; e.g. with video, empty audio and audio with two
            // groups, the result is 2.
            if (mappedTrackInfo.getTrackGroups(idx).length == 0) {
                continue;
            }

            int rendererType = player.getRendererType(idx);
            if (rendererType == trackType) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Returns the first selected audio entry; when none is selected it returns a new, unlisted
     * selected entry carrying the localized Off string.
     */
    public DceTrack getSelectedAudioTrack(){
        for (DceTrack track : getAudioTracks()){
            if (track.isSelected())
                return track;
        }
        String offOption = DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_selection_off);
        return new DceTrack(offOption, true);
    }

    /**
     * Uses the list from getSubtitles, so when no real track is selected the Off entry at index 0
     * is the one returned.
     */
    public DceTrack getSelectedSubtitlesTrack(){
        for (DceTrack track : getSubtitles()){
            if (track.isSelected())
                return track;
        }
        String offOption = DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_selection_off);
        return new DceTrack(offOption, true);
    }

    public void setAudioTracks(List<DceTrack> audioTracks) {
        selectTracks(C.TRACK_TYPE_AUDIO, audioTracks);
    }

    public void setSubtitles(List<DceTrack> subtitles) {
        ArrayList<DceTrack> copy = new ArrayList<>();
        for(DceTrack track : subtitles)
            copy.add(track);
        // getSubtitles puts Off at index 0, so callers must pass a list in that shape. If Off was
        // the selected entry, no remaining entry is selected and selectTracks switches subtitles
        // off. Copying leaves the caller's list unchanged.
        if(copy.size() > 0)
            copy.remove(0);     //first is "Off" which we don't need here
        selectTracks(C.TRACK_TYPE_TEXT, copy);
    }


    /**
     * The ability to vary the playback speed of the player is only available for offline streams. We tie this
     * capability to the streams liveness.
     */
    public boolean variativePlaybackSpeed() {
        // Live streams report false, e.g. for hiding speed controls.
        return !this.settings.isLive();
    }

    /**
     * Should the player interface include a button to allow users to access the customization settings. Returns true if variative
     * playback speed or availability of subtitles or audio.
     */
    public boolean customizable() {
        return variativePlaybackSpeed() || areAudioTracksAvailable() || areSubtitlesAvailable();
    }

    public ArrayList<DceTrack> getAudioTracks() {
        return getDceTracks(C.TRACK_TYPE_AUDIO);
    }

    /**
     * Get a list of localized subtitles for displaying in a list, with an "Off" option first.
     */
    public ArrayList<DceTrack> getSubtitles() {
        // Off is selected only when no real subtitle track is.
        ArrayList<DceTrack> tracks = getDceTracks(C.TRACK_TYPE_TEXT);
        boolean hasSelected = false;

        for (DceTrack t : tracks){
            if (t.isSelected()){
                hasSelected = true;
                break;
            }
        }
        String offOption = DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_selection_off);
        DceTrack track = new DceTrack(offOption, !hasSelected);
        // Index 0 is what setSubtitles later strips before selecting.
        tracks.add(0, track);

        return tracks;
    }

    /**
     * Builds the entries for the first renderer of trackType that has groups, marking the group
     * the player currently plays. Returns an empty list when no such renderer or mapping exists.
     */
    private ArrayList<DceTrack> getDceTracks(int trackType) {
        ArrayList<DceTrack> result = new ArrayList<>();
        Set<String> supportedTracks = new HashSet<>();

        int rendererTypeIdx = findTrackTypeAvailable(trackType);
        if (rendererTypeIdx >= 0) {
            MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererTypeIdx);
                //check what's currently selected
                TrackSelectionArray currentTrackSelections = player.getCurrentTrackSelections();
                TrackSelection selectedTracks = null;
                // Scans every renderer, so if several renderers have this type the last one with a
                // non-null selection decides which group counts as selected.
                for (int k = 0; k < currentTrackSelections.length; k++) {
                    int rType = player.getRendererType(k);
                    if (rType == trackType && currentTrackSelections.get(k) != null) {
                        selectedTracks = currentTrackSelections.get(k);
                    }
                }
                //add all available formats
                for (int i = 0; i < trackGroups.length; i++) {
                    TrackGroup trackGroup = trackGroups.get(i);
                    boolean isGroupSelected = false;
                    // A group is selected when the active selection's group sits at index i of
                    // this renderer's groups.
                    if (null != selectedTracks && trackGroups.indexOf(selectedTracks.getTrackGroup()) == i) {
                        isGroupSelected = true;
                    }
                    // Only the first format of each group is used for naming, so a group is named
                    // by one representative track.
                    Format format = trackGroup.getFormat(0);
                    String fmtName = format.label != null ? format.label : format.language;
                    String lang = format.language;
                    //Subtitles without label and language are treated as English
                    if (fmtName == null && trackType == C.TRACK_TYPE_TEXT) {
                        fmtName = "en";
                    }
                    // Groups sharing a name collapse into one entry; e.g. groups named en, en, fr
                    // with the second playing give en (selected) and fr.
                    if (null != fmtName && !supportedTracks.contains(fmtName)) {
                        Logger.d(DcePlayerModel.class.getName(), " group =  " + fmtName + " selected = " + isGroupSelected);
                        supportedTracks.add(fmtName);
                        result.add(new DceTrack(fmtName, lang, isGroupSelected));
                    } else if (isGroupSelected) {
                        for (DceTrack track : result) {
                            if (track.name.equals(fmtName)) {
                                track.setSelected(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies the user's choice by finding the group whose derived name equals the first selected
     * entry's name, then overriding or clearing the renderer's selection.
     */
    private void selectTracks(final int trackType, final List<DceTrack> audioTracks) {
        int id = findTrackTypeAvailable(trackType);
        if (id >= 0) {
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
            TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(id);

            String fmtName = null;
            for(int i=0; i<audioTracks.size(); i++){
                DceTrack t = audioTracks.get(i);
                if (t.isSelected()){
                    // Only the first selected entry counts; when none is selected, fmtName stays
                    // null and nothing can match.
                    fmtName = t.name;
                    break;
                }
            }

            int match = -1;

            for (int i = 0; i < trackGroups.length; i++) {
                Format format = trackGroups.get(i).getFormat(0);
                // Uses the same label, language, then "en" rule as getDceTracks so names from the
                // list find their groups again.
                String matchedName = format.label != null ? format.label : format.language;
                if (matchedName == null && trackType == C.TRACK_TYPE_TEXT) {
                    matchedName = "en";
                }
                if (matchedName != null && matchedName.equals(fmtName)) {
                    // Keeps overwriting, so when several groups share the name, the last one is
                    // chosen.
                    match = i;
                }
            }

            if (match >= 0) {
                // Overrides the renderer to play track 0 of the matched group, e.g.
                // SelectionOverride(2, 0) for a match at index 2.
                builder.setSelectionOverride(
                        id,
                        trackGroups,
                        new DefaultTrackSelector.SelectionOverride(match, 0));
            } else {
                // Without a match, existing overrides are cleared and the selector falls back to
                // its own default choice.
                builder.clearSelectionOverrides(id);
            }

            // Subtitles are turned off by disabling the text renderer
            if (trackType == C.TRACK_TYPE_TEXT) {
                final boolean selected = match >= 0;
                // Disables the text renderer when nothing matched, which is how choosing Off hides
                // subtitles, and re-enables it when a track is chosen.
                builder.setRendererDisabled(id, !selected);
            }

            // Nothing takes effect until the updated parameters are set on the selector.
            trackSelector.setParameters(builder);
        }
    }

}

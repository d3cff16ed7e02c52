/*
 * Shows the player settings as a dialog that switches, with fade transitions, between a main scene
 * and a sublist scene. The main scene holds the playback speed, commentary, subtitles and
 * annotations controls; the sublist scene lets the user pick audio or subtitle tracks. onCreate
 * needs a model already set through setModel, sizes the window by orientation, and enters either
 * the main scene or the sublist saved in instance state. Each scene's enter action rebinds its
 * freshly inflated views and writes user choices straight back to the model. currentScene records
 * which scene is showing, so cancel, applyTranslations and saved state can act on it.
 */
package com.telrorix.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import com.telrorix.player.common.Logger;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

public class DicePlayerSettingsDialog extends AlertDialog {

    /**
     * Key under which the State parcel is kept in the dialog's saved Bundle.
     */
    private static final String STATE = "STATE";
    private ImageButton closeButton;
    private RadioGroup playbackSpeed;
    private TextView commentaryValue;
    private TextView subtitlesValue;
    private View subtitlesSetting;
    private View annotationsSetting;
    private View commentarySetting;
    private SwitchCompat annotationsSwitch;

    /**
     * Set by each scene's enter action and null until the first scene has been entered; cancel and
     * applyTranslations treat null as nothing shown.
     */
    private SettingsScene currentScene;

    private Scene mainScene;

    /**
     * Source of every displayed value and target of every change; it must be supplied through
     * setModel before onCreate runs.
     */
    private DcePlayerModel model;

    /**
     * Read only when the main scene is entered, so a change takes effect the next time that scene
     * is built.
     */
    private boolean areAnnotationsAvailable = false;

    protected DicePlayerSettingsDialog(Context context) {
        super(context);
    }

    protected DicePlayerSettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DicePlayerSettingsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every enter action dereferences the model, so failing here reports the missing setModel
        // call up front.
        if (model == null) {
            throw new RuntimeException("Model cannot be null");
        }

        // Restores the scene that was showing, so after a rotation the same track list reopens.
        State state = savedInstanceState != null ? savedInstanceState.<State>getParcelable(STATE) : null;
        boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        createViews(portrait, state);
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle state = super.onSaveInstanceState();
        // Saves the visible scene for onCreate to reopen.
        state.putParcelable(STATE, new State(currentScene));

        return state;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Cancelling, as the back key does, closes the dialog only from the main scene or before
        // any scene exists; from a track list it fades back to the main scene instead.
        if (mainScene == null || currentScene == null || (currentScene == SettingsScene.MAIN)) {
            super.cancel();
        } else {
            TransitionManager.go(mainScene, new Fade());
        }
    }

    /**
     * Inflates the outer container, sizes and places the window for the orientation, wires the
     * main scene's enter action, and then enters the saved or main scene.
     */
    private void createViews(boolean portrait, State state) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dce_player_settings, null);
        setContentView(layout);

        if (portrait) {

            getWindow().setGravity(android.view.Gravity.BOTTOM);
            // In portrait the window spans the full width at the bottom and is as tall as the
            // screen is wide, so a 1080 px wide screen gets a 1080 px tall sheet.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, metrics.widthPixels);
            layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {

            getWindow().setGravity(android.view.Gravity.RIGHT | android.view.Gravity.TOP);
            // In landscape the window takes the right-hand half at full height, for example 960 px
            // of a 1920 px wide display.
            getWindow().setLayout(metrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // The main and sublist scenes replace each other inside the same root, so views looked up
        // in an enter action belong only to the scene just entered.
        mainScene = Scene.getSceneForLayout(layout, R.layout.dce_player_settings_main, getContext());
        // Runs every time the main scene is entered, including on return from a track list, which
        // is why all view lookups and listeners are redone here.
        mainScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                currentScene = SettingsScene.MAIN;

                closeButton = layout.findViewById(R.id.dce_settings_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                View playbackSpeedContainer = layout.findViewById(R.id.dce_settings_playback_speed_container);
                playbackSpeed = layout.findViewById(R.id.dce_settings_playback_speed);
                playbackSpeedContainer.setVisibility(model.variativePlaybackSpeed() ? View.VISIBLE : View.GONE);

                View commentariesContainer = layout.findViewById(R.id.dce_settings_commentary_container);
                commentarySetting = layout.findViewById(R.id.dce_settings_commentary);
                commentaryValue = layout.findViewById(R.id.dce_settings_commentary_value);
                commentariesContainer.setVisibility(model.areAudioTracksAvailable() ? View.VISIBLE : View.GONE);

                View subtitlesContainer = layout.findViewById(R.id.dce_settings_subtitles_container);
                subtitlesSetting = layout.findViewById(R.id.dce_settings_subtitles);
                subtitlesValue = layout.findViewById(R.id.dce_settings_subtitles_value);
                subtitlesContainer.setVisibility(model.areSubtitlesAvailable() ? View.VISIBLE : View.GONE);

                annotationsSetting = layout.findViewById(R.id.dce_settings_annotations);
                annotationsSwitch = layout.findViewById(R.id.dce_settings_annotations_switch);
                annotationsSetting.setVisibility(areAnnotationsAvailable ? View.VISIBLE : View.GONE);

                // The model stores speed as a child index of the radio group, so index 2 checks
                // the third button. Checking before the listener is attached keeps this initial
                // state from being written back to the model.
                playbackSpeed.check(playbackSpeed.getChildAt(model.getPlaybackSpeed()).getId());
                // Set before the switch listener is attached, for the same reason as the speed
                // check above.
                annotationsSwitch.setChecked(model.areAnnotationsEnabled());

                playbackSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Converts the checked view id back into the child index that the model
                        // stores.
                        final View selectedRadio = playbackSpeed.findViewById(i);
                        final int index = playbackSpeed.indexOfChild(selectedRadio);
                        model.setPlaybackSpeed(index);
                    }
                });

                // The commentary list opens only when there is a real choice, meaning more than
                // one audio track.
                commentarySetting.setEnabled(model.areAudioTracksAvailable() && model.getAudioTracks().size() > 1);
                commentarySetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveToScene(layout, mainScene, SettingsScene.COMMENTARY);
                    }
                });
                // With exactly one track the arrow hint is removed, which matches the disabled
                // row.
                if (model.getAudioTracks().size() == 1) {
                    commentaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    commentaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
                }
                commentaryValue.setText(model.getSelectedAudioTrack().getDisplayName());

                subtitlesSetting.setEnabled(model.areSubtitlesAvailable());
                subtitlesSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveToScene(layout, mainScene, SettingsScene.SUBTITLES);
                    }
                });

                subtitlesValue.setText(model.getSelectedSubtitlesTrack().getDisplayName());

                // Tapping anywhere on the row flips the switch, and the switch's own listener then
                // reports the change to the model.
                annotationsSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        annotationsSwitch.toggle();
                    }
                });

                annotationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        model.enableAnnotations(b);
                    }
                });

                applyMainSceneTranslations();
            }
        });

        // Reopens the track list that was showing when state was saved; a saved MAIN goes to the
        // default branch.
        if (state != null && state.scene != null) {
            switch (state.scene) {
                case SUBTITLES:
                    moveToScene(layout, mainScene, SettingsScene.SUBTITLES);
                    break;
                case COMMENTARY:
                    moveToScene(layout, mainScene, SettingsScene.COMMENTARY);
                    break;
                default:
                    TransitionManager.go(mainScene);
                    break;
            }
        } else {
            TransitionManager.go(mainScene);
        }
    }

    /**
     * Fills the main scene's title and section labels from the localized strings and upper-cases
     * the section labels; these views exist only while the main scene is showing.
     */
    private void applyMainSceneTranslations() {
        ((TextView) findViewById(R.id.dce_settings_dialog_title)).setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_title));

        ((TextView) findViewById(R.id.dce_settings_playback_speed_label)).setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_playback_speed_title).toUpperCase());
        ((TextView) findViewById(R.id.dce_settings_annotations_label)).setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_annotations_title).toUpperCase());
        ((TextView) findViewById(R.id.dce_settings_commentary_label)).setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_commentary_title).toUpperCase());
        ((TextView) findViewById(R.id.dce_settings_subtitles_label)).setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_title).toUpperCase());
    }

    /**
     * Builds the sublist scene for the commentary or subtitles list and fades to it; mainScene is
     * passed in so the back button can return to it.
     */
    private void moveToScene(final ViewGroup layout, final Scene mainScene, final SettingsScene newScene) {
        final Scene sublistScene = Scene.getSceneForLayout(layout, R.layout.dce_player_settings_sublist, getContext());
        sublistScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                currentScene = newScene;
                ImageButton backButton = sublistScene.getSceneRoot().findViewById(R.id.dce_settings_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TransitionManager.go(mainScene, new Fade());
                    }
                });

                applySublistTranslations(newScene);

                final ListView list = sublistScene.getSceneRoot().findViewById(R.id.dce_settings_sublist);
                // Single-choice mode means at most one row is checked at a time, and the click
                // handler relies on that.
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                final TracksAdapter adapter = new TracksAdapter(getContext(), newScene == SettingsScene.COMMENTARY ? model.getAudioTracks() : model.getSubtitles());
                list.setAdapter(adapter);
                adapter.initSelections(list);
                list.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Logger.d("TEST", "onItemClick() " + list.getCheckedItemPositions());
                        // Copies each row's checked state onto its track, then hands the whole
                        // list to the model for the scene being edited.
                        for (int index = 0; index < adapter.getTracks().size(); index++) {
                            adapter.getTracks().get(index).setSelected(list.isItemChecked(index));
                        }

                        if (newScene == SettingsScene.COMMENTARY) {
                            model.setAudioTracks(adapter.getTracks());
                        } else {
                            model.setSubtitles(adapter.getTracks());
                        }
                    }
                });
            }
        });

        TransitionManager.go(sublistScene, new Fade());
    }

    /**
     * Sets the sublist title to either the commentary or the subtitles heading, depending on which
     * list is shown.
     */
    private void applySublistTranslations(SettingsScene newScene) {
        ((TextView) findViewById(R.id.dce_settings_sublist_title)).setText(
                newScene == SettingsScene.COMMENTARY ?
                        DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_commentary_title) :
                        DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_title)
        );
    }

    /**
     * Refreshes the visible scene's texts after the localized strings change; it does nothing
     * before any scene has been entered.
     */
    public void applyTranslations() {

        if (currentScene == null) {
            return;
        }

        switch (currentScene) {
            case MAIN:
                applyMainSceneTranslations();
                break;
            case SUBTITLES:
            case COMMENTARY:
                applySublistTranslations(currentScene);
                break;
        }
    }

    /**
     * Must be called before the dialog is first shown, because onCreate throws when the model is
     * null.
     */
    public void setModel(DcePlayerModel model) {
        this.model = model;
    }

    public void setAnnotationsAvailable(boolean available) {
        this.areAnnotationsAvailable = available;
    }

    private enum SettingsScene {
        MAIN, COMMENTARY, SUBTITLES
    }

    /**
     * Carries the visible scene across instance-state saves, writing the enum constant's name and
     * reading it back with valueOf.
     */
    public static class State implements Parcelable {
        public SettingsScene scene;

        public State(SettingsScene scene) {
            this.scene = scene;
        }

        public State(Parcel source) {
            scene = SettingsScene.valueOf(source.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(scene.name());
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {

            @Override
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}

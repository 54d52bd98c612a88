/*
 * Dialog setting for the master voice and music levels. When the dialog view is bound, the current
 * on/off flags and volumes are read from the PoseManager singleton into fields. The seek bars and
 * check boxes edit only those fields. When the dialog is dismissed, all four values are written
 * back and saved. Volumes are floats that map to seek bar progress by a factor of 100.
 */
package com.pelvevik.yoga.view.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;

/**
 * For specifying the volumes used by the music and voice tracks during playback.
 */
public class VolumePreference extends DialogPreference {

    /**
     * Working copies of the master settings. They are valid only after onBindDialogView has loaded
     * them, and save() writes them back.
     */
    private boolean musicOn;
    private boolean voiceOn;
    private float musicVolume;
    private float voiceVolume;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public VolumePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setTitle(R.string.volume);
        setPersistent(false);
        // With no negative button there is no cancel path, so every close keeps the edits.
        setNegativeButtonText(null);
        setPositiveButtonText(android.R.string.ok);
        setDialogLayoutResource(R.layout.settings_volume);
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        PoseManager poseManager = PoseManager.getInstance(getContext());

        // Starting parameters
        voiceVolume = poseManager.getMasterVoiceVolume();
        musicVolume = poseManager.getMasterMusicVolume();
        voiceOn = poseManager.isMasterVoiceOn();
        musicOn = poseManager.isMasterMusicOn();

        final SeekBar voiceVolumeBar = (SeekBar) view.findViewById(R.id.voice_volume);
        final SeekBar musicVolumeBar = (SeekBar) view.findViewById(R.id.music_volume);
        // Converts a volume to seek bar progress. 0.75 becomes 75, and the int cast truncates, so
        // 0.333 becomes 33.
        voiceVolumeBar.setProgress((int)(voiceVolume * 100));
        musicVolumeBar.setProgress((int)(musicVolume * 100));
        // A track that is switched off shows a disabled bar, but its volume is kept and still
        // saved.
        voiceVolumeBar.setEnabled(voiceOn);
        musicVolumeBar.setEnabled(musicOn);

        voiceVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) { }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to a volume, so progress 40 gives 0.4f. It runs for both
                // user and programmatic changes.
                voiceVolume = (progress / 100.0f);
            }
        });

        musicVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) { }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                musicVolume = (progress / 100.0f);
            }
        });

        CheckBox voiceOnCheckBox = (CheckBox) view.findViewById(R.id.voice_volume_enabled);
        CheckBox musicOnCheckBox = (CheckBox) view.findViewById(R.id.music_volume_enabled);

        voiceOnCheckBox.setChecked(voiceOn);
        musicOnCheckBox.setChecked(musicOn);

        voiceOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking only disables the bar; the stored volume is left unchanged, so
                // re-enabling restores the old level.
                voiceOn = isChecked;
                voiceVolumeBar.setEnabled(voiceOn);
            }
        });

        musicOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                musicOn = isChecked;
                musicVolumeBar.setEnabled(musicOn);
            }
        });
    }


    /**
     * All four values are set on PoseManager first, then saveUserDefaults persists them in one
     * step.
     */
    private void save() {
        PoseManager poseManager = PoseManager.getInstance(getContext());
        poseManager.setMasterMusicOn(musicOn);
        poseManager.setMasterVoiceOn(voiceOn);
        poseManager.setMasterVoiceVolume(voiceVolume);
        poseManager.setMasterMusicVolume(musicVolume);
        poseManager.saveUserDefaults(getContext());
    }


    /**
     * Dismissal covers OK, Back and touches outside the dialog, so every way of closing it saves
     * the current edits.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        save();
    }
}

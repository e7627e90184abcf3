/*
 * Carries the inputs for an audio settings dialog. It passes AudioSettingsModel and
 * AudioSettingsDialog to the ComponentProvider base as its model and component types. The AppStore
 * and Transcoder arrive through the package-private constructor. The status reporter, flag, owner
 * window, analysis results and preset are set through chained setters and stay null until set.
 * Every field carries @InjectedField, and together the field types match the parameters of
 * AudioSettingsDialog's injected constructor.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class AudioSettingsComponentBuilder extends ComponentProvider<AudioSettingsModel, AudioSettingsDialog> {

    @InjectedField
    private final AppStore mediaFormats;
    @InjectedField
    private final Transcoder encoders;
    @InjectedField
    private StatusReporter statusHandler;
    @InjectedField
    private AudioDisabledFlag flags;
    @InjectedField
    private Window owner;
    @InjectedField
    private InputAnalysisResults audioInfo;
    @InjectedField
    private Preset settings;

    AudioSettingsComponentBuilder(AppStore mediaFormats, Transcoder encoders) {
        super(AudioSettingsModel.class, AudioSettingsDialog.class);
        this.mediaFormats = mediaFormats;
        this.encoders = encoders;
    }

    public AudioSettingsComponentBuilder setStatusHandler(StatusReporter statusHandler) {
        this.statusHandler = statusHandler;
        return this;
    }

    public AudioSettingsComponentBuilder setFlags(AudioDisabledFlag flags) {
        this.flags = flags;
        return this;
    }

    public AudioSettingsComponentBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public AudioSettingsComponentBuilder setAudioInfo(InputAnalysisResults audioInfo) {
        this.audioInfo = audioInfo;
        return this;
    }

    public AudioSettingsComponentBuilder setSettings(Preset settings) {
        this.settings = settings;
        return this;
    }

}

/*
 * Fluent builder, created by DialogFactory, carrying six collaborators fixed at construction and
 * five per-dialog values set through with methods. Every field is marked @InjectedField, and the
 * ComponentProvider base receives the DialogResult and VideoSettingsDialog class tokens; nothing
 * in this class reads the fields itself.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class DialogBuilder extends ComponentProvider<DialogResult, VideoSettingsDialog> {

    /**
     * The six final fields are set only by the constructor, from the instances DialogFactory
     * holds.
     */
    @InjectedField
    private final AppStore               database;
    @InjectedField
    private final Transcoder             mediaLayoutSource;
    @InjectedField
    private final IndexControl           audioInfo;
    @InjectedField
    private final CustomConfigLoader      encoderSettings;
    @InjectedField
    private final LutManager processingOptions;
    @InjectedField
    private final LutMenuFactory         resourceLocator;

    /**
     * These five fields stay null until the matching with method is called, and calling one twice
     * keeps only the last value.
     */
    @InjectedField
    private ValueBinding                 binding;
    @InjectedField
    private ToggleState                  toggleState;
    @InjectedField
    private Window                       owner;
    @InjectedField
    private InputAnalysisResults         options;
    @InjectedField
    private Preset                         filter;

    /**
     * Package-private, so outside code obtains builders through DialogFactory.create.
     */
    DialogBuilder(AppStore database, Transcoder mediaLayoutSource, IndexControl audioInfo,
            CustomConfigLoader encoderSettings, LutManager processingOptions, LutMenuFactory resourceLocator) {
        super(DialogResult.class, VideoSettingsDialog.class);
        this.database = database;
        this.mediaLayoutSource = mediaLayoutSource;
        this.audioInfo = audioInfo;
        this.encoderSettings = encoderSettings;
        this.processingOptions = processingOptions;
        this.resourceLocator = resourceLocator;
    }

    /**
     * Each with method stores its argument and returns this, so calls can be chained in any order.
     */
    public DialogBuilder withBinding(ValueBinding binding) {
        this.binding = binding;
        return this;
    }

    public DialogBuilder withToggleState(ToggleState toggleState) {
        this.toggleState = toggleState;
        return this;
    }

    public DialogBuilder withOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public DialogBuilder withOptions(InputAnalysisResults options) {
        this.options = options;
        return this;
    }

    public DialogBuilder withFilter(Preset filter) {
        this.filter = filter;
        return this;
    }

}

/*
 * Carries the inputs for a container settings dialog, passing DisplayActions and
 * ContainerSettingsDialog to the ComponentProvider base as its model and component types.
 * Instances come from ContainerSettingsDialogProvider or other code in this package, since the
 * constructor is package-private.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

/**
 * Builder for ContainerSettingsDialog, with DisplayActions as the model type. mediaFormats
 * and encoders come from the provider. The owner, media info, settings, change listener and
 * refresh listener are set through setters that return this, and stay null until set.
 */
public class ContainerSettingsComponentBuilder extends ComponentProvider<DisplayActions, ContainerSettingsDialog> {

    @InjectedField
    private final AppStore mediaFormats;
    @InjectedField
    private final Transcoder encoders;
    @InjectedField
    private Window owner;
    @InjectedField
    private InputAnalysisResults mediaInfo;
    @InjectedField
    private Preset settings;
    /**
     * Typed as ChangeListener2 and StreamCopyOptions respectively; their setters store whatever
     * they are given, including null, and a second call replaces the first value.
     */
    @InjectedField
    private ChangeListener2 changeListener;
    @InjectedField
    private StreamCopyOptions refreshListener;

    /**
     * mediaFormats and encoders are final, so only this constructor sets them, and no setter
     * exists for either.
     */
    ContainerSettingsComponentBuilder(AppStore mediaFormats, Transcoder encoders) {
        super(DisplayActions.class, ContainerSettingsDialog.class);
        this.mediaFormats = mediaFormats;
        this.encoders = encoders;
    }

    public ContainerSettingsComponentBuilder setChangeListener(ChangeListener2 changeListener) {
        this.changeListener = changeListener;
        return this;
    }

    public ContainerSettingsComponentBuilder setRefreshListener(StreamCopyOptions refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    public ContainerSettingsComponentBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public ContainerSettingsComponentBuilder setMediaInfo(InputAnalysisResults mediaInfo) {
        this.mediaInfo = mediaInfo;
        return this;
    }

    public ContainerSettingsComponentBuilder setSettings(Preset settings) {
        this.settings = settings;
        return this;
    }

}

/*
 * Injectable factory holding the AppStore and Transcoder; each createBuilder call returns a new
 * AudioSettingsComponentBuilder carrying them, leaving the per-dialog values to its setters.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.transcode.Transcoder;

import javax.inject.Inject;

public class AudioSettingsDialogProvider {

    private final AppStore mediaFormats;
    private final Transcoder encoders;

    @Inject
    public AudioSettingsDialogProvider(AppStore mediaFormats, Transcoder encoders) {
        this.mediaFormats = mediaFormats;
        this.encoders = encoders;
    }

    public AudioSettingsComponentBuilder createBuilder() {
        return new AudioSettingsComponentBuilder(mediaFormats, encoders);
    }

}

/*
 * Injectable factory that receives six collaborators once through its @Inject constructor and
 * hands them to a fresh DialogBuilder on every create call. Because each call returns a new
 * builder, per-dialog settings such as owner, binding or filter set on one builder never reach
 * another.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.lut.LutMenuFactory;

import javax.inject.Inject;

public class DialogFactory {
    private final AppStore               database;
    private final Transcoder             mediaLayoutSource;
    private final IndexControl           audioInfo;
    private final CustomConfigLoader      encoderSettings;
    private final LutManager processingOptions;
    private final LutMenuFactory         resourceLocator;

    @Inject
    public DialogFactory(AppStore database, Transcoder mediaLayoutSource, IndexControl audioInfo,
            CustomConfigLoader encoderSettings, LutManager processingOptions, LutMenuFactory resourceLocator) {
        super();
        this.database = database;
        this.mediaLayoutSource = mediaLayoutSource;
        this.audioInfo = audioInfo;
        this.encoderSettings = encoderSettings;
        this.processingOptions = processingOptions;
        this.resourceLocator = resourceLocator;
    }

    /**
     * Passes the collaborators in constructor order, which must match DialogBuilder's parameter
     * list.
     */
    public DialogBuilder create() {
        return new DialogBuilder(database, mediaLayoutSource, audioInfo, encoderSettings, processingOptions,
                resourceLocator);
    }
}

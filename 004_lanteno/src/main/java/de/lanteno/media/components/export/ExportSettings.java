/*
 * Settings that ask the processing task for neither a media container nor key frames.
 */
package de.lanteno.media.components.export;

import de.lanteno.media.components.processing.processors.SettingsBase;

public class ExportSettings extends SettingsBase {


    @Override
    protected boolean needsContainer() {
        return false;
    }

    @Override
    protected boolean needsKeyFrames() {
        return false;
    }

}

/*
 * Defaults for rendering: no thumbnail size, no fallback size, thumbnails not skipped, no key
 * frames, automatic rotation, and box-fit scaling that keeps the aspect ratio. Subclasses must
 * decide which marker kinds to include.
 */
package de.lanteno.media.components.sources;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;

public abstract class RenderOptions {

    protected Dimension2 getThumbnailSize() {
        return null;
    }

    protected boolean skipsThumbnail() {
        return false;
    }

    protected Dimension2 getFallbackSize() {
        return null;
    }

    public Rotation getRotationPolicy() {
        return Rotation.AUTOMATIC;
    }

    public ScaleMode getScalingStrategy() {
        return ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
    }

    protected boolean extractsKeyFrames() {
        return false;
    }

    /**
     * Read by the MetadataSource entry filter.
     */
    protected abstract boolean includesDefault();

    protected abstract boolean includesSubclips();
}

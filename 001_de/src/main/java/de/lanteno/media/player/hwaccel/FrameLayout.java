package de.lanteno.media.player.hwaccel;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.PointF;

/**
 * Where HwAccelRenderer drew the current frame: the size it fills in the viewport, its offset,
 * its scale and whether it is turned by 90°. The renderer puts it into each buffer's metadata and
 * the overlays drawn after it read it from there.
 */
public final class FrameLayout {
    public final Dimension2 size;
    public final PointF offset;
    public final float scale;
    public final boolean rotated;

    public FrameLayout(Dimension2 size, PointF offset, float scale, boolean rotated) {
        this.size = size;
        this.offset = offset;
        this.scale = scale;
        this.rotated = rotated;
    }
}

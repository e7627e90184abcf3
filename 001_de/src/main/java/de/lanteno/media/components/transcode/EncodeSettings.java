/*
 * Immutable bundle of values set once in the constructor: an interlace flag, a resolution, a pixel
 * format, an aspect ratio, a colour matrix, a colour range and an enabled flag.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;

/**
 * Effective settings as they are used for transcoding
 *
 */
class EncodeSettings {
    final boolean interlaced;
    final Resolution resolution;
    /**
     * Go by the types, not the names: this field holds a PixelFormat, and the next three hold an
     * AspectRatio, a ColorMatrix and a ColorRange2.
     */
    final PixelFormat scanMode;
    final AspectRatio pixelFormat;
    final ColorMatrix scanType;
    final ColorRange2 outputFormat;
    final boolean enabled;
    
    /**
     * Argument order matches field order, and no value is checked for null.
     */
    EncodeSettings(boolean interlaced, Resolution resolution, PixelFormat scanMode, AspectRatio pixelFormat, ColorMatrix scanType, ColorRange2 outputFormat, boolean enabled) {
        this.interlaced = interlaced;
        this.resolution = resolution;
        this.scanMode = scanMode;
        this.pixelFormat = pixelFormat;
        this.scanType = scanType;
        this.outputFormat = outputFormat;
        this.enabled = enabled;
    }
}

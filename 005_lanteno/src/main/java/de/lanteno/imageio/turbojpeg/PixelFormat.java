/*
 * Pixel layouts whose ordinal is passed to native calls, plus a mapping from four AVPixelFormat
 * values.
 */
package de.lanteno.imageio.turbojpeg;

import de.lanteno.media.av.AVPixelFormat;

public enum PixelFormat {
    TJPF_RGB, TJPF_BGR, TJPF_RGBX, TJPF_BGRX, TJPF_XBGR, TJPF_XRGB, TJPF_GRAY, TJPF_RGBA, TJPF_BGRA, TJPF_ABGR, TJPF_ARGB, TJPF_CMYK, TJPF_UNKNOWN;
    
    /**
     * Only RGB24, RGBA, BGR24 and BGRA convert, and any other value throws; a null argument fails
     * at the switch with NullPointerException.
     */
    public static PixelFormat fromPixelFormat(AVPixelFormat pixelFormat) {
        switch(pixelFormat) {
            case RGB24:
                return TJPF_RGB;
            case RGBA:
                return TJPF_RGBA;
            case BGR24:
                return TJPF_BGR;
            case BGRA:
                return TJPF_BGRA;
            default:
                throw new IllegalArgumentException("No conversion for pixel format: "+pixelFormat);
        }   
    }
}

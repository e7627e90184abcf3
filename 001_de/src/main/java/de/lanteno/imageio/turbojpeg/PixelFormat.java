package de.lanteno.imageio.turbojpeg;

/**
 * Only the ordinal reaches the native side, so constant order matters.
 */
@SuppressWarnings("unused")
public enum PixelFormat {

    /**
     * RGB pixel format.
     */
    TJPF_RGB

}

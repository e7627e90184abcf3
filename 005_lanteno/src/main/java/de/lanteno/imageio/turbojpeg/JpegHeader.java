/*
 * Immutable result of a header read: pixel dimensions plus subsampling and colorspace, and it is
 * constructed only within this package.
 */
package de.lanteno.imageio.turbojpeg;

public class JpegHeader {
    public final int width;
    public final int height;
    public final Subsampling subsampling;
    public final Colorspace colorspace;
    
    JpegHeader(int width, int height, Subsampling subsampling, Colorspace colorspace ) {
        this.width = width;
        this.height = height;
        this.subsampling = subsampling;
        this.colorspace = colorspace;
    }
}

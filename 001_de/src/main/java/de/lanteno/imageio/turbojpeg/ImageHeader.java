/*
 * Immutable result of TurboJPEG.readHeader, holding image width and height plus the decoded
 * subsampling and colorspace; it is built only inside this package.
 */
package de.lanteno.imageio.turbojpeg;

@SuppressWarnings("unused")
public class ImageHeader {

    public final int width;
    public final int height;
    public final Subsampling subsampling;
    public final Colorspace colorspace;

    ImageHeader(
        int width, int height,
        Subsampling subsampling, Colorspace colorspace)
    {
        this.width = width;
        this.height = height;
        this.subsampling = subsampling;
        this.colorspace = colorspace;
    }

}

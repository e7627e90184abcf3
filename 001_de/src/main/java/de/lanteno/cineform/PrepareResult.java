package de.lanteno.cineform;

/**
 * What CFHD_PrepareToDecode reports: the decoded size and the pixel format the decoder chose.
 */
public class PrepareResult {

    public final int width;
    public final int height;
    public final int pixelFormat;

    PrepareResult(int width, int height, int pixelFormat) {
        this.width = width;
        this.height = height;
        this.pixelFormat = pixelFormat;
    }
}

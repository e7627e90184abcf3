package de.lanteno.media.av;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class PsnrUtils {

    /**
     * Peak signal-to-noise ratio between two 16-bit arrays. The max allowed
     * value for a valid peak needs to be specified.
     *
     * @param peak
     *            max value for the signal
     * @param reference
     *            reference (uncompressed) image buffer
     * @param test
     *            buffer to compare against reference
     * @param lineSize
     *            offset between the starts of two vertically adjacent rows
     */
    public static double psnr(int peak, ShortBuffer reference,
            ShortBuffer test, int width, int height, int lineSize) {
        return psnrFromMse(peak, meanSquaredError(reference, test, width, height, lineSize));
    }

    /**
     * Peak signal-to-noise ratio between two 8-bit arrays.
     *
     * @param peak
     *            max value for the signal
     * @param reference
     *            reference (uncompressed) image buffer
     * @param test
     *            buffer to compare against reference
     * @param lineSize
     *            offset between the starts of two vertically adjacent rows
     */
    public static double psnr(int peak, ByteBuffer reference,
            ByteBuffer test, int width, int height, int lineSize) {
        return psnrFromMse(peak, meanSquaredError(reference, test, width, height, lineSize));
    }

    /**
     * The peak signal-to-noise ratio of a signal where max signal value is peak
     * and the mean-squared error (MSE) is mse.
     */
    public static double psnrFromMse(double peak, double mse) {
        // Equals 10*log10(peak^2/mse). Example: peak 255 and mse 65.025 give 10*log10(1000) = 30
        // dB. An mse of 0 gives positive infinity.
        return 20 * Math.log10(peak) - 10 * Math.log10(mse);
    }

    public static double meanSquaredError(ShortBuffer rawImageRef,
    		ShortBuffer testImage, int width, int height, int lineSize) {
        // A zero width or height gives 0/0, i.e. NaN.
        long pixelCount = width * height;
        double error = 0;
        short[] rowimageref = new short[width];
        short[] rowimagemux = new short[width];
        for (int y = 0; y < height; y++) {
            // Rows start at y*lineSize from index 0, not from the buffer's position. lineSize must
            // be at least width, and both buffers need (height-1)*lineSize+width elements.
            rawImageRef.position(y * lineSize);
            rawImageRef.get(rowimageref);
            testImage.position(y * lineSize);
            testImage.get(rowimagemux);
            for (int x = 0; x < width; x++) {
                // Samples are treated as unsigned 16-bit values, 0..65535.
                double diff = (rowimageref[x] & 0xFFFF) - (rowimagemux[x] & 0xFFFF);
                error += diff * diff;
            }
        }
        // Both buffers are left at position 0, not at the caller's original position.
        rawImageRef.rewind();
        testImage.rewind();
        return error/pixelCount;
    }

    public static double meanSquaredError(ByteBuffer rawImageRef,
    		ByteBuffer testImage, int width, int height, int lineSize) {
        long pixelCount = width * height;
        double error = 0;
        byte[] rowimageref = new byte[width];
        byte[] rowimagemux = new byte[width];
        for (int y = 0; y < height; y++) {
            rawImageRef.position(y * lineSize);
            rawImageRef.get(rowimageref);
            testImage.position(y * lineSize);
            testImage.get(rowimagemux);
            for (int x = 0; x < width; x++) {
                // Samples are treated as unsigned bytes, 0..255.
                double diff = (rowimageref[x] & 0xFF) - (rowimagemux[x] & 0xFF);
                error += diff * diff;
            }
        }
        rawImageRef.rewind();
        testImage.rewind();
        return error/pixelCount;
    }


}

package de.lanteno.media.codec;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Peak signal-to-noise ratio and mean squared error of two image planes. */
public class PsnrCalculator {

    /**
     * maxInt is the peak sample value, for example 255 for 8 bit. Identical images give MSE 0 and
     * an infinite result.
     */
    public static double psnr(int maxInt, ShortBuffer image1, ShortBuffer image2, int width, int height, int scanWidth) {
        double MSE = meanSquaredError(image1, image2, width, height, scanWidth);

        return toDecibels(maxInt, MSE);
    }

    public static double psnr(int maxInt, ByteBuffer image1, ByteBuffer image2, int width, int height, int scanWidth) {

        double MSE = meanSquaredError(image1, image2, width, height, scanWidth);

        return toDecibels(maxInt, MSE);
    }

    public static double toDecibels(double max, double MSE) {

        // Equals 10·log10(max²/MSE). For example, max 255 and MSE 65.025 give 30 dB.
        return 20 * Math.log10(max) - 10 * Math.log10(MSE);
    }

    /**
     * Mean Square Error: How much, on average, the pixels of the test image differ from the reference image.
     *
     * @param w width
     * @param h height
     * @param scanlength distance between the starts of two lines
     * @return the average of the squared differences between the corresponding pixels of the two images.
     * Both buffers are rewound afterwards.
     */
    public static double meanSquaredError(ShortBuffer image1, ShortBuffer image2, int w, int h, int scanlength) {
        // A zero width or height gives 0/0, which is NaN.
        long n = w * h;

        short lineBuffer1[] = new short[w];
        short lineBuffer2[] = new short[w];
        double MSE = 0;

        for (int i = 0; i < h; i++) {

            // Positions count elements, so scanlength is in shorts here. Each row reads w samples
            // from its start.
            image1.position(i * scanlength);
            image1.get(lineBuffer1);
            image2.position(i * scanlength);
            image2.get(lineBuffer2);

            for (int j = 0; j < w; j++) {
                // Masking reads samples as unsigned 16 bit values.
                double diff = (lineBuffer1[j] & 0xffff) - (lineBuffer2[j] & 0xffff);
                MSE += diff * diff;
            }
        }

        // Rewind sets position 0 regardless of where the caller left it.
        image1.rewind();
        image2.rewind();

        return MSE / n;
    }

    public static double meanSquaredError(ByteBuffer image1, ByteBuffer image2, int w, int h, int scanlength) {
        long n = w * h;

        byte lineBuffer1[] = new byte[w];
        byte lineBuffer2[] = new byte[w];
        double MSE = 0;

        for (int i = 0; i < h; i++) {

            // Here scanlength is in bytes. Each row reads w samples from its start.
            image1.position(i * scanlength);
            image1.get(lineBuffer1);
            image2.position(i * scanlength);
            image2.get(lineBuffer2);

            for (int j = 0; j < w; j++) {
                // Masking reads samples as unsigned 8 bit values.
                double diff = (lineBuffer1[j] & 0xff) - (lineBuffer2[j] & 0xff);
                MSE += diff * diff;
            }
        }

        image1.rewind();
        image2.rewind();

        return MSE / n;
    }
}

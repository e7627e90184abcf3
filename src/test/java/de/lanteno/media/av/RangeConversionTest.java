/*
 * Checks YCbCr to RGB conversion: the input range is chosen from the pixel format and colour
 * range, the output range is its full-range counterpart, and the BT.709 matrix is applied either
 * through an integer lookup table or as float coefficients.
 */
package de.lanteno.media.av;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.lanteno.media.av.RangeConversion.ChannelRange;
import de.lanteno.media.av.RangeConversion.PixelRange;

import org.junit.jupiter.api.Test;

/** The YCbCr-to-RGB conversion the GL frame converter, the histogram accelerator and HistogramFilter use. */
class RangeConversionTest {

    @Test
    void convertsStudioRangeBt709ToFullRangeRgb() {
        // With no colour range given, 8-bit 4:2:0 is read as studio levels.
        PixelRange in = PixelRange.fromFormat(PixelFormat.YUV420P, ColorRange2.orDefault(null));
        ChannelRange out = ChannelRange.fromRange(in).getFullRange();
        assertSame(PixelRange.STUDIO_8, in);
        assertSame(ChannelRange.FULL_8, out);
        // The fixed-point table is built once per matrix and range pair and is passed along with
        // both ranges to every conversion.
        int[] lut = RangeConversion.toFixedPoint(ColorMatrix.BT_709, in, out);
        int[] rgb = new int[3];
        // Studio white, Y 235 with neutral chroma 128, stretches to 255 on all three channels;
        // studio black, Y 16, maps to 0.
        RangeConversion.applyRangeConversion(235, 128, 128, rgb, lut, in, out);
        assertArrayEquals(new int[] {255, 255, 255}, rgb);
        RangeConversion.applyRangeConversion(16, 128, 128, rgb, lut, in, out);
        assertArrayEquals(new int[] {0, 0, 0}, rgb);
        // BT.709 red in studio levels: Y 63, Cb 102, Cr 240
        RangeConversion.applyRangeConversion(63, 102, 240, rgb, lut, in, out);
        // A tolerance of 2 absorbs the fixed-point rounding of the red sample.
        assertEquals(255, rgb[0], 2);
        assertEquals(0, rgb[1], 2);
        assertEquals(0, rgb[2], 2);
    }

    @Test
    void fullRangeTenBitSourcesKeepTheirLevels() {
        // An explicit JPEG range keeps a 10-bit source at full levels.
        PixelRange in = PixelRange.fromFormat(PixelFormat.YUV422P10LE, ColorRange2.JPEG);
        assertSame(PixelRange.FULL_10, in);
        assertSame(ChannelRange.FULL_10, ChannelRange.fromRange(PixelRange.STUDIO_10).getFullRange());
        // m is row-major with three coefficients per output channel, so m[2] is R's Cr weight and
        // m[7] is B's Cb weight; the Y weight stays 1 because input and output are both full
        // range.
        float[] m = RangeConversion.computeMatrix(ColorMatrix.BT_709, in, ChannelRange.FULL_10);
        // rows R, G, B over Y, Cb, Cr: R = Y + 1.5748 Cr, B = Y + 1.8556 Cb
        assertEquals(1f, m[0], 1e-4f);
        assertEquals(0f, m[1], 1e-4f);
        assertEquals(1.5748f, m[2], 1e-3f);
        assertEquals(1.8556f, m[7], 1e-3f);
    }
}

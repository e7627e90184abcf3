/*
 * Describes an image either by size and colour mode or by bit depth and row layout. Each factory
 * fills one half and leaves the other at null or zero, so a caller must know which kind it holds
 * before reading fields.
 */
package de.lanteno.apple.fcp.library;

class ImageFormat {

    /**
     * Each constant carries its bit count, returned by getBits; for example, SIGNED_16_BIT gives
     * 16.
     */
    protected enum BitDepth {
        UNSIGNED_8_BIT(8),
        SIGNED_16_BIT(16);

        private final int bits;

        BitDepth(int bits) {
            this.bits = bits;

        }

        public int getBits() {
            return this.bits;
        }
    }

    protected enum ColorMode {
        NONE,
        STRAIGHT,
        BLACK,
        WHITE
    }

    private int width;
    private int height;
    private ColorMode colorMode;

    private BitDepth bitDepth;
    private int stride;
    private int rowCount;

    private boolean enabled;

    private ImageFormat(int width, int height, ColorMode colorMode, BitDepth bitDepth, int stride, int rowCount) {
        this.width = width;
        this.height = height;
        this.colorMode = colorMode;
        this.bitDepth = bitDepth;
        this.stride = stride;
        this.rowCount = rowCount;
    }


    /**
     * Size-and-colour form: bitDepth stays null, and stride and rowCount stay 0.
     */
    protected static ImageFormat ofColorMode(int width, int height, ColorMode colorMode) {
        return new ImageFormat(width, height, colorMode, null, 0, 0);
    }

    /**
     * Layout form: width and height are 0 and colorMode is null; stride and rowCount are stored as
     * given.
     */
    protected static ImageFormat ofBitDepth(BitDepth bitDepth, int stride, int rowCount) {
        return new ImageFormat(0, 0, null, bitDepth, stride, rowCount);
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    protected ColorMode getColorMode() {
        return colorMode;
    }

    protected BitDepth getBitDepth() {
        return bitDepth;
    }

    protected int getStride() {
        return stride;
    }

    protected int getRowCount() {
        return rowCount;
    }
}

package de.lanteno.media.components.transcode;

/**
 * The kernel of an unsharp filter: matrix width and height and amount for the luma and for the
 * chroma planes. A positive amount sharpens, a negative one blurs. Without arguments it is the
 * filter's default: a 5x5 luma kernel of amount 1 and no chroma change.
 */
public class OverlaySpec {

    private final int lumaWidth;
    private final int lumaHeight;
    private final float lumaAmount;
    private final int chromaWidth;
    private final int chromaHeight;
    private final float chromaAmount;

    public OverlaySpec() {
        this(5, 5, 1f, 5, 5, 0f);
    }

    public OverlaySpec(int lumaWidth, int lumaHeight, float lumaAmount, int chromaWidth, int chromaHeight, float chromaAmount) {
        this.lumaWidth = lumaWidth;
        this.lumaHeight = lumaHeight;
        this.lumaAmount = lumaAmount;
        this.chromaWidth = chromaWidth;
        this.chromaHeight = chromaHeight;
        this.chromaAmount = chromaAmount;
    }
    public int getLumaMatrixX() { return lumaWidth; }
    public int getLumaMatrixY() { return lumaHeight; }
    public float getLumaAmount() { return lumaAmount; }
    public int getChromaMatrixX() { return chromaWidth; }
    public int getChromaMatrixY() { return chromaHeight; }
    public float getChromaAmount() { return chromaAmount; }
}

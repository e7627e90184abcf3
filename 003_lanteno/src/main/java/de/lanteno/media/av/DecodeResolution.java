/*
 * Picks a power-of-two decode downscale. selectFrom keeps the largest divisor whose
 * integer-divided width and height still reach the minimums, falling back to FULL, and select
 * tries every constant.
 */
package de.lanteno.media.av;

import java.util.List;

public enum DecodeResolution {

    FULL(1),
    HALF(2),
    QUARTER(4),
    EIGHTH(8),
    SIXTEENTH(16);

    private final int divisor;

    DecodeResolution(int divisor) {
        this.divisor = divisor;
    }

    public int getDivisor() {
        return divisor;
    }

    public static DecodeResolution select(int width, int height, int minWidth, int minHeight) {
        return selectFrom(List.of(DecodeResolution.values()), width, height, minWidth, minHeight);
    }

    public static DecodeResolution selectFrom(Iterable<DecodeResolution> resolutions, int width, int height, int minWidth, int minHeight) {
        DecodeResolution selection = FULL;
        for (DecodeResolution r : resolutions) {
            // The order of the input does not matter. For example, 1920x1080 with a minimum of
            // 400x200 accepts HALF and QUARTER (480x270) but rejects EIGHTH (240 < 400), giving
            // QUARTER.
            if (r.getDivisor() > selection.getDivisor()
            && width / r.getDivisor() >= minWidth
            && height / r.getDivisor() >= minHeight) {
                selection = r;
            }
        }
        return selection;
    }
}

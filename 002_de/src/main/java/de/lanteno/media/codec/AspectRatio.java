package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.math.IntRational;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class represents aspect ratios like 16:9.
 */
public class AspectRatio extends IntRational {

    private static final String SEPARATOR = ":";

    public static final AspectRatio SQUARE  = new AspectRatio(1, 1);

    public static final AspectRatio RATIO_3_2  = new AspectRatio(3, 2);

    public static final AspectRatio RATIO_4_3 =  new AspectRatio(4, 3);

    public static final AspectRatio RATIO_16_9 = new AspectRatio(16, 9);

    public static final AspectRatio RATIO_37_20 =  new AspectRatio(37,20); // 1.85

    public static final AspectRatio RATIO_256_135 =  new AspectRatio(256,135); // 1.90

    public static final AspectRatio RATIO_47_20 =  new AspectRatio(47,20); // 2.35

    public static final AspectRatio RATIO_239_100 = new AspectRatio(239,100); // 2.39

    public static final AspectRatio RATIO_12_5 =  new AspectRatio(12,5); // 2.40

    // list of common aspect ratios that are used for the most videos.
    private static final AspectRatio[] COMMON_RATIOS = new AspectRatio[] {
            RATIO_4_3, RATIO_3_2, RATIO_16_9, RATIO_37_20, RATIO_256_135,
            RATIO_47_20, RATIO_239_100, RATIO_12_5
    };

    /**
     * parses an aspect ratio formatted as 16:9.
     * @param str the aspect ratio as 16:9
     */
    public static AspectRatio parse(String str) {
        // "16:9" parses. "16:" and "16:9:1" throw NumberFormatException, because split drops
        // trailing empty parts and exactly two parts are required. Non-numeric or space-padded
        // parts fail in Integer.valueOf.
        Checks.checkNotNullOrEmpty(str, "null or empty value cannot be parsed as aspect ratio");
        Preconditions.checkArgument(str.contains(SEPARATOR), str + " cannot be parsed as aspect ratio");
        final String[] elements = str.split(SEPARATOR);
        if (elements.length != 2) {
            throw new NumberFormatException("invalid aspect ratio " + str);
        }
        return new AspectRatio(Integer.valueOf(elements[0]), Integer.valueOf(elements[1]));
    }

    public static AspectRatio of(int numerator, int denominator) {
        return new AspectRatio(numerator, denominator);
    }

    public static AspectRatio fromSize(Dimension2 dimension) {
        return new AspectRatio(dimension);
    }

    public static AspectRatio fromDimension(IntRational dimension) {
        return new AspectRatio(dimension);
    }

    /**
     * Returns the nearest common aspect ratio to given ratio.
     *
     * @param ratio the aspect ratio to find the nearest one.
     * @return the nearest common aspect ratio
     */
    public static AspectRatio nearestCommon(AspectRatio ratio) {
        // Returns the first entry of COMMON_RATIOS within EPSILON, otherwise the argument itself.
        // For example, 853:480 (1.7771) becomes 16:9 (1.7778), while 1.86 stays as given. SQUARE
        // is not listed, so 1:1 is always returned unchanged.
        float floatValue = ratio.floatValue();
        for (AspectRatio common : COMMON_RATIOS) {
            if (Math.abs(common.floatValue() - floatValue) <= EPSILON) {
                return common;
            }
        }
        return ratio;
    }

    /**
     * Every other constructor and every factory funnels into this one.
     */
    private AspectRatio(final int numerator, final int denominator) {
        super(numerator, denominator, true);
    }

    private AspectRatio(Dimension2 size) {
        this(size.getWidth(), size.getHeight());
    }

    private AspectRatio(IntRational dimension) {
        this(dimension.getNumerator(), dimension.getDenominator());
    }

    /**
     * Returns a width value with the same aspect ratio.
     */
    public int scaleWidth(final int actualWidth) {
        // Math.round rounds halves up, and the long result is narrowed to int.
        return (int) Math.round(scale(actualWidth));
    }

    /**
     * Returns a height value with the same aspect ratio.
     */
    public int scaleHeight(final int actualHeight) {
        return (int) Math.round(invert().scale(actualHeight));
    }

    /**
     * The named cinema ratios print as fixed decimals. Other ratios with a numerator above 20
     * print with two decimals in an English locale, so the separator is always a dot; 64:27 gives
     * "2.37:1". Everything else prints in the "16:9" form.
     */
    public String toDisplayString() {
        if (equals(RATIO_37_20)) {
            return "1.85:1";
        } else if (equals(RATIO_256_135)){
            return "1.90:1";
        } else if (equals(RATIO_47_20)) {
            return "2.35:1";
        } else if (equals(RATIO_239_100)) {
            return  "2.39:1";
        } else if (equals(RATIO_12_5)) {
            return  "2.40:1";
        } else if (numerator > 20) {
            NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
            format.setMaximumFractionDigits(2);
            format.setMinimumFractionDigits(2);
            return format.format(doubleValue()) + ":1";
        }
        return getNumerator() + SEPARATOR + getDenominator();
    }

    @Override
    public String toString() {
        return getNumerator() + SEPARATOR + getDenominator();
    }

    /**
     * A plain IntRational of equal value is never equal to an AspectRatio when compared from this
     * side.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AspectRatio)) return false;
        return super.equals(obj);
    }

    /**
     * Below half of 0.01, the smallest gap between common ratios (2.39 vs 2.40), so at most one
     * common ratio can match.
     */
    private static final float EPSILON = 0.0049f;
}

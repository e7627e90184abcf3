package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.properties.Properties2;
import de.lanteno.properties.Property2;

/**
 * Holds the conversion target settings: pixel format, source and target colour matrix, source and
 * target colour range, and output size. Each getter returns the property object itself, so callers
 * read and set values through the returned Property2.
 */
public abstract class ConversionSettings extends BaseFilter implements
        ConversionProperties {

    /**
     * Matrix and range are kept as separate source and target properties so that a conversion
     * between two colour spaces can be described. Width and height are boxed Integer, so they can
     * stay unset.
     */
    private Property2<PixelFormat> targetFormat = Properties2.create(
            "targetFormat", null, false, PixelFormat.class, this);

    private Property2<ColorMatrix> sourceMatrix = Properties2
            .create("sourceMatrix", null, false, ColorMatrix.class, this);

    private Property2<ColorMatrix> targetMatrix = Properties2
            .create("targetMatrix", null, false, ColorMatrix.class, this);

    private Property2<ColorRange3> sourceRange = Properties2
            .create("sourceRange", null, false, ColorRange3.class, this);

    private Property2<ColorRange3> targetRange = Properties2
            .create("targetRange", null, false, ColorRange3.class, this);

    private Property2<Integer> targetWidth = Properties2.create("targetWidth",
            null, false, Integer.class, this);

    private Property2<Integer> targetHeight = Properties2.create("targetHeight",
            null, false, Integer.class, this);

    @Override
    public Property2<PixelFormat> getTargetFormat() {
        return this.targetFormat;
    }

    @Override
    public Property2<ColorMatrix> getSourceMatrix() {
        return this.sourceMatrix;
    }

    @Override
    public Property2<ColorMatrix> getTargetMatrix() {
        return this.targetMatrix;
    }

    @Override
    public Property2<ColorRange3> getSourceRange() {
        return this.sourceRange;
    }

    @Override
    public Property2<ColorRange3> getTargetRange() {
        return this.targetRange;
    }

    @Override
    public Property2<Integer> getTargetWidth() {
        return this.targetWidth;
    }

    @Override
    public Property2<Integer> getTargetHeight() {
        return this.targetHeight;
    }

}

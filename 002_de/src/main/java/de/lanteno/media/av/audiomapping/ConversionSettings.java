/*
 * Abstract filter base holding video conversion targets as attributes: pixel format, colour matrix
 * and range for source and target, and output width and height. Each attribute is created with
 * this filter as owner and a null default, and the getters meet the FilterOptions contract by
 * returning those attribute objects. Subclasses inherit the storage and only add the conversion
 * work.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FilterOptions;

/**
 * Holds the conversion target settings: pixel format, source and target colour matrix, source and
 * target colour range, and output size. Each getter returns the property object itself, so callers
 * read and set values through the returned Attribute2.
 */
public abstract class ConversionSettings extends BaseFilter implements
        FilterOptions {

    /**
     * All seven attributes are built in field initializers, so they exist before any subclass
     * constructor body runs.
     */
    private Attribute2<PixelFormat> targetFormat = AttributeFactory.create(
            "targetFormat", null, false, PixelFormat.class, this);

    /**
     * Source and target are separate attributes, so the input's colour matrix and range are
     * described apart from the ones wanted on output.
     */
    private Attribute2<ColorMatrix> sourceMatrix = AttributeFactory
            .create("sourceMatrix", null, false, ColorMatrix.class, this);

    private Attribute2<ColorMatrix> targetMatrix = AttributeFactory
            .create("targetMatrix", null, false, ColorMatrix.class, this);

    private Attribute2<ColorRange2> sourceRange = AttributeFactory
            .create("sourceRange", null, false, ColorRange2.class, this);

    private Attribute2<ColorRange2> targetRange = AttributeFactory
            .create("targetRange", null, false, ColorRange2.class, this);

    /**
     * Width and height are boxed Integer values with a null default, so an unset size is null
     * rather than zero, and unboxing it throws NullPointerException.
     */
    private Attribute2<Integer> targetWidth = AttributeFactory.create("targetWidth",
            null, false, Integer.class, this);

    private Attribute2<Integer> targetHeight = AttributeFactory.create("targetHeight",
            null, false, Integer.class, this);

    @Override
    public Attribute2<PixelFormat> getTargetFormat() {
        return this.targetFormat;
    }

    @Override
    public Attribute2<ColorMatrix> getSourceMatrix() {
        return this.sourceMatrix;
    }

    @Override
    public Attribute2<ColorMatrix> getTargetMatrix() {
        return this.targetMatrix;
    }

    @Override
    public Attribute2<ColorRange2> getSourceRange() {
        return this.sourceRange;
    }

    @Override
    public Attribute2<ColorRange2> getTargetRange() {
        return this.targetRange;
    }

    @Override
    public Attribute2<Integer> getTargetWidth() {
        return this.targetWidth;
    }

    @Override
    public Attribute2<Integer> getTargetHeight() {
        return this.targetHeight;
    }

}

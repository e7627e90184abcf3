/*
 * Abstract video conversion base that holds a target pixel format, source and target color matrix
 * and range, target width and height, and a square-pixel switch as attributes, and serves each
 * through the matching FilterSettings getter. All of them start null except the square-pixel
 * switch, which starts false; subclasses decide what an unset value means and do the actual
 * conversion.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.PixelFormat;

/**
 * Converts pixel format etc.
 */
public abstract class VideoScaleFilter extends BaseFilter implements FilterSettings {
    
    /** Optional. */
    private Attribute2<PixelFormat> targetFormat;
    /** Optional. */
    private Attribute2<ColorMatrix> sourceMatrix;
    /** Optional. */
    private Attribute2<ColorMatrix> targetMatrix;
    /** Optional. Limited / full range. */
    private Attribute2<ColorRange> sourceRange;
    /** Optional. */
    private Attribute2<ColorRange> targetRange;
    
    /**
     * The only setting with a non-null default: it starts as false.
     */
    private Attribute2<Boolean> enforceQuadraticPixels;
    /** Optional. Width of the image after scaling. */
    private Attribute2<Integer> targetWidth;
    /** Optional. Height of the image after scaling. */
    private Attribute2<Integer> targetHeight;
    
    public VideoScaleFilter() {
        targetFormat = Attributes2.create("targetFormat", null, false, PixelFormat.class, this);
        sourceMatrix = Attributes2.create("sourceMatrix", null, false, ColorMatrix.class, this);
        targetMatrix = Attributes2.create("targetMatrix", null, false, ColorMatrix.class, this);
        sourceRange = Attributes2.create("sourceRange", null, false, ColorRange.class, this);
        targetRange = Attributes2.create("targetRange", null, false, ColorRange.class, this);
        // Width and height are separate attributes, so either can be set without the other.
        targetWidth = Attributes2.create("targetWidth", null, false, Integer.class, this);
        targetHeight = Attributes2.create("targetHeight", null, false, Integer.class, this);
        enforceQuadraticPixels = Attributes2.create("enforceQuadraticPixels", false, false, Boolean.class, this);
    }
    
    /**
     * The FilterSettings accessors below return these attributes, and getEnforceQuadraticPixels returns
     * enforceQuadraticPixels.
     */
    @Override
    public Attribute2<PixelFormat> getTargetFormat() {
        return targetFormat;
    }
    
    @Override
    public Attribute2<ColorMatrix> getSourceMatrix() {
        return sourceMatrix;
    }
    
    @Override
    public Attribute2<ColorMatrix> getTargetMatrix() {
        return targetMatrix;
    }
    
    @Override
    public Attribute2<ColorRange> getSourceRange() {
        return sourceRange;
    }
    
    @Override
    public Attribute2<ColorRange> getTargetRange() {
        return targetRange;
    }
    
    @Override
    public Attribute2<Integer> getTargetWidth() {
        return targetWidth;
    }
    
    @Override
    public Attribute2<Integer> getTargetHeight() {
        return targetHeight;
    }
    
    @Override
    public Attribute2<Boolean> getEnforceQuadraticPixels() {
        return enforceQuadraticPixels;
    }
}

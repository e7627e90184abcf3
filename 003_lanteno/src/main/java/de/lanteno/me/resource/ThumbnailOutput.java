/*
 * Describes how one thumbnail is rendered and delivered: LUT names, a target size given either as
 * one size or as width and height, quality, image format, sizing mode, stitch layout and an
 * optional destination uri and filename. Every static factory passes through the canonical
 * constructor, which fills in a default format and sizing, so those two components are non-null on
 * every instance. Callers that give only size call createNormalized to copy it into width and
 * height. The nested enums turn format and sizing into media types, file extensions, image color
 * types and scale modes.
 */
package de.lanteno.me.resource;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import de.lanteno.media.av.ScaleMode;

import jakarta.annotation.Nullable;

import java.awt.image.BufferedImage;

import org.springframework.http.MediaType;

public record ThumbnailOutput(@Nullable String cameraLut,
                              @Nullable String creativeLut,
                              @Nullable Integer size,
                              @Nullable Integer width,
                              @Nullable Integer height,
                              @Nullable Float quality,
                              @Nullable Format format,
                              @Nullable Sizing sizing,
                              @Nullable Stitch stitch,
                              @Nullable String uri,
                              @Nullable String filename) {

    // falls back to jpg format and fit sizing when none is given
    public ThumbnailOutput(@Nullable String cameraLut,
                           @Nullable String creativeLut,
                           @Nullable Integer size,
                           @Nullable Integer width,
                           @Nullable Integer height,
                           @Nullable Float quality,
                           @Nullable Format format,
                           @Nullable Sizing sizing,
                           @Nullable Stitch stitch,
                           @Nullable String uri,
                           @Nullable String filename) {
        // The copy made in createNormalized also passes through here, so code further on, such as
        // the media type lookup in ThumbnailResult, can read format() and sizing() without a null
        // check.
        final Format resolvedFormat = nonNull(format) ? format : Format.jpg;
        final Sizing resolvedSizing = nonNull(sizing) ? sizing : Sizing.fit;
        this.cameraLut = cameraLut;
        this.creativeLut = creativeLut;
        this.size = size;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.format = resolvedFormat;
        this.sizing = resolvedSizing;
        this.stitch = stitch;
        this.uri = uri;
        this.filename = filename;
    }

    /**
     * Sets size only, leaving width and height null until createNormalized fills them. Java picks
     * this overload over the width and height one by argument count: five here, six there.
     */
    public static ThumbnailOutput of(@Nullable Integer size, @Nullable Float quality, @Nullable Format format, @Nullable Sizing sizing, @Nullable Stitch stitch) {
        return new ThumbnailOutput(null, null, size, null, null, quality, format, sizing, stitch, null, null);
    }

    public static ThumbnailOutput of(@Nullable Integer width, @Nullable Integer height,
                                     @Nullable Float quality, @Nullable Format format,
                                     @Nullable Sizing sizing, @Nullable Stitch stitch) {
        return new ThumbnailOutput(null, null, null, width, height, quality, format, sizing, stitch, null, null);
    }


    /**
     * Same as the five-argument size factory, plus a destination uri and filename.
     */
    public static ThumbnailOutput of(@Nullable Integer size, @Nullable Float quality, @Nullable Format format, @Nullable Sizing sizing, @Nullable Stitch stitch, @Nullable String uri, @Nullable String filename) {
        return new ThumbnailOutput(null, null, size, null, null, quality, format, sizing, stitch, uri, filename);
    }

    /**
     * Leaves size null, so createNormalized returns such an instance unchanged.
     */
    public static ThumbnailOutput of(@Nullable Integer width, @Nullable Integer height,
                                     @Nullable Float quality, @Nullable Format format,
                                     @Nullable Sizing sizing, @Nullable Stitch stitch,
                                     @Nullable String uri, @Nullable String filename) {
        return new ThumbnailOutput(null, null, null, width, height, quality, format, sizing, stitch, uri, filename);
    }

    /**
     * Copies every component; format and sizing are already resolved, so the defaults change
     * nothing. A null argument throws NullPointerException on the first accessor call.
     */
    public static ThumbnailOutput of(final ThumbnailOutput output) {
        return new ThumbnailOutput(output.cameraLut(), output.creativeLut(), output.size(), output.width(), output.height(), output.quality(), output.format(), output.sizing(), output.stitch(), output.uri(), output.filename());
    }

    /**
     * Every component is null except format and sizing, which come out as jpg and fit.
     */
    public static ThumbnailOutput of() {
        return new ThumbnailOutput(null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Example: size 256 with width 100 and height 50 gives a new record with width 256 and height
     * 256, other components kept. When size is null, the same instance is returned.
     */
    public ThumbnailOutput createNormalized() {
        if (isNull(size())) {
            return this;
        }
        return new ThumbnailOutput(this.cameraLut(), this.creativeLut(), this.size(), this.size(), this.size(), this.quality(), this.format(), this.sizing(), this.stitch, this.uri(), this.filename());
    }

    /**
     * Maps each request sizing name to the ScaleMode used when resizing.
     */
    public enum Sizing {
        fit(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO),
        exact(ScaleMode.EXACT),
        zoom(ScaleMode.BOXFIT_ZOOM),
        letterbox(ScaleMode.BOXFIT_LETTERBOX);

        private final ScaleMode scalingStrategy;

        Sizing(ScaleMode scalingStrategy) {
            this.scalingStrategy = scalingStrategy;
        }

        public ScaleMode getScalingStrategy() {
            return this.scalingStrategy;
        }
    }

    /**
     * jpeg and jpg behave alike in all three methods below; only png differs.
     */
    public enum Format {
        jpeg,
        jpg,
        png;

        public MediaType toMediaType() {
            return switch (this) {
                case png -> MediaType.IMAGE_PNG;
                default -> MediaType.IMAGE_JPEG;
            };
        }

        public String extension() {
            return switch (this) {
                case png -> "png";
                default -> "jpg";
            };
        }

        /**
         * png gets an ARGB buffer so an alpha channel can be kept; the JPEG names get plain RGB.
         */
        public int toBufferedImageColorType() {
            return switch (this) {
                case png -> BufferedImage.TYPE_INT_ARGB;
                default -> BufferedImage.TYPE_INT_RGB;
            };
        }
    }
}

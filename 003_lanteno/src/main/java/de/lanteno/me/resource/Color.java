/*
 * Colour description bundling model, pixel format, chroma sampling, bit depth, matrix, primaries,
 * transfer characteristics and range. The range is written through ColorRangeSerializer, and
 * chromaSampling appears as its "4:2:0"-style string.
 */
package de.lanteno.me.resource;

import de.lanteno.me.json.ColorRangeSerializer;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.PixelFormat;

import tools.jackson.databind.annotation.JsonSerialize;

public record Color(
        ColorModel model,
        PixelFormat pixelFormat,
        ChromaSampling chromaSampling,
        ColorBitDepth bitDepth,
        ColorMatrix matrix,
        ColorPrimaries primaries,
        ColorSpace transferCharacteristics,

        @JsonSerialize(using = ColorRangeSerializer.class)
        ColorRange range
) {}

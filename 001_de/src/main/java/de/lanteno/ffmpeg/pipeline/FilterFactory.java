package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.YadifFilter;

import java.util.Locale;

/**
 * Creates the FFmpeg filter-graph stages the frame pipeline inserts: deinterlace, crop, rotate and 3D LUT.
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    public static YadifFilter yadif(DeinterlaceMode mode, FieldParity parity) {
        return new YadifFilter(mode, parity);
    }

    /**
     * Keeps the width x height area at x, y of the input, e.g. crop(1280, 720, 0, 140) gives crop=w=1280:h=720:x=0:y=140.
     */
    public static BufferSinkFilter crop(int width, int height, int x, int y) {
        return graph(String.format(Locale.ENGLISH, "crop=w=%d:h=%d:x=%d:y=%d", width, height, x, y));
    }

    /**
     * Rotates clockwise by the angle in radians; the output grows to hold the whole rotated picture.
     */
    public static BufferSinkFilter rotate(double radians) {
        return graph(String.format(Locale.ENGLISH, "rotate=a=%1$f:ow=rotw(%1$f):oh=roth(%1$f)", radians));
    }

    /**
     * Applies the 3D LUT file at path, e.g. lut3d=file='/luts/a.cube':interp=tetrahedral.
     */
    public static BufferSinkFilter lut(String path, InterpolationMode interpolation) {
        Preconditions.checkNotNull(path, "path is null");
        Preconditions.checkNotNull(interpolation, "interpolation is null");
        return graph("lut3d=file=" + quote(path) + ":interp=" + interpolation.name().toLowerCase(Locale.ENGLISH));
    }

    /** Quotes a value for the filter graph, so it may hold the graph's special characters. */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    static BufferSinkFilter graph(String description) {
        BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(description);
        return result;
    }
}

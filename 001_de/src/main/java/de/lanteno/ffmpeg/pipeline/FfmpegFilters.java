package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.NoiseFilter;
import de.lanteno.ffmpeg.encoder.YadifFilter;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.transcode.OverlayPosition;

import java.io.File;
import java.util.Locale;

/**
 * FFmpeg filter-graph stages the program asks for by what they do. Numbers are written with
 * Locale.ENGLISH, so the graph always gets dots as decimal separators.
 */
public final class FfmpegFilters {

    private FfmpegFilters() {
    }

    /**
     * Changes the audio tempo by the given factor and keeps the pitch (FFmpeg's atempo, which
     * takes factors from 0.5 to 100). The output timestamps follow the filter's sample count.
     */
    public static AudioSinkFilter tempo(float speed) {
        AudioSinkFilter filter = new AudioSinkFilter();
        // appended to the sink's "anull"; Float.toString is locale-independent, e.g. atempo=1.5
        filter.getGraph().append(",atempo=").append(speed);
        return filter;
    }

    /**
     * Deinterlaces with yadif in the given mode; the field parity is detected per frame.
     */
    public static YadifFilter ptsFilter(DeinterlaceMode mode) {
        return new YadifFilter(mode, FieldParity.AUTODETECT);
    }

    /**
     * Converts to the given frame rate by blending neighbouring frames, e.g. framerate=fps=30000/1001.
     */
    public static BufferSinkFilter blendFrameRate(FrameRate frameRate) {
        return FilterFactory.graph(String.format(Locale.ENGLISH, "framerate=fps=%d/%d", frameRate.getNumerator(), frameRate.getDenominator()));
    }

    /**
     * Quarter turns transpose the picture, so its sides swap; other angles rotate it inside the frame.
     */
    public static BufferSinkFilter rotate(float degrees) {
        if (degrees == 90f) {
            return FilterFactory.graph("transpose=clock");
        } else if (degrees == 270f) {
            return FilterFactory.graph("transpose=cclock");
        } else if (degrees == 180f) {
            return FilterFactory.graph("hflip,vflip");
        }
        return FilterFactory.graph(String.format(Locale.ENGLISH, "rotate=%f", Math.toRadians(degrees)));
    }

    /**
     * Keeps the rectangle of the given size whose top left corner is at x, y.
     */
    public static BufferSinkFilter crop(int x, int y, int width, int height) {
        return FilterFactory.crop(width, height, x, y);
    }

    /**
     * Adaptive temporal averaging denoiser: thresholds a and b of the three planes, and the number
     * of frames averaged (odd, 5 to 129).
     */
    public static BufferSinkFilter ataDenoise(double a0, double b0, double a1, double b1, double a2, double b2, int frames) {
        return FilterFactory.graph(String.format(Locale.ENGLISH, "atadenoise=0a=%f:0b=%f:1a=%f:1b=%f:2a=%f:2b=%f:s=%d",
                a0, b0, a1, b1, a2, b2, frames));
    }

    /**
     * Applies the 3D LUT in the given file; the quoted path may hold the graph's special characters.
     */
    public static BufferSinkFilter lut(String path, InterpolationMode interpolation) {
        return FilterFactory.lut(path, interpolation);
    }

    /**
     * Interlaces progressive frames with the given pulldown pattern, e.g.
     * telecine=first_field=top:pattern=23.
     */
    public static BufferSinkFilter telecine(FieldOrder firstField, String pattern) {
        return FilterFactory.graph("telecine=first_field=" + firstField.optionName + ":pattern=" + pattern);
    }

    /**
     * Fades the picture in from black over the given duration from the start.
     */
    public static BufferSinkFilter fadeIn(TimeValue duration) {
        return FilterFactory.graph(String.format(Locale.ENGLISH, "fade=t=in:st=0:d=%f", duration.getSeconds()));
    }

    /**
     * Fades the picture out to black over the given duration, so that it is black at the end time.
     */
    public static BufferSinkFilter fadeOut(TimeValue end, TimeValue duration) {
        return FilterFactory.graph(String.format(Locale.ENGLISH, "fade=t=out:st=%f:d=%f", end.minus(duration).getSeconds(), duration.getSeconds()));
    }

    /**
     * Lays the image in the given file over the picture, x and y pixels in from the given corner.
     */
    public static BufferSinkFilter overlay(String path, OverlayPosition position, int x, int y) {
        boolean right = position == OverlayPosition.TOP_RIGHT || position == OverlayPosition.BOTTOM_RIGHT;
        boolean bottom = position == OverlayPosition.BOTTOM_LEFT || position == OverlayPosition.BOTTOM_RIGHT;
        return FilterFactory.graph("movie=filename=" + FilterFactory.quote(path) + "[ov];[in][ov]overlay=x=" + (right ? "W-w-" + x : x)
                + ":y=" + (bottom ? "H-h-" + y : y) + "[out]");
    }

    /**
     * Burns in a running timecode from the given start (FFmpeg's drawtext) at the x, y expressions,
     * on a box of the given colour and border; colours as "0xffffff@0.5". Off, the picture passes.
     */
    public static BufferSinkFilter timecodeOverlay(File fontFile, int fontSize, String color, Timecode start,
            boolean shadow, String x, String y, boolean enabled, String background, int boxBorder) {
        if (!enabled) {
            return FilterFactory.graph("null");
        }
        FrameRate rate = start.getFrameRate();
        return FilterFactory.graph(String.format(Locale.ENGLISH, "drawtext=fontfile=%s:timecode=%s:rate=%d/%d:fontsize=%d:fontcolor=%s"
                        + ":x=%s:y=%s:box=1:boxcolor=%s:boxborderw=%d%s", FilterFactory.quote(fontFile.getAbsolutePath()),
                FilterFactory.quote(start.format().replace(":", "\\:")), rate.getNumerator(), rate.getDenominator(), fontSize, color,
                x, y, background, boxBorder, shadow ? ":shadowx=2:shadowy=2" : ""));
    }

    /**
     * The noise filter; its strengths and flags are added to it before it is configured.
     */
    public static NoiseFilter noise() {
        return new NoiseFilter();
    }
}

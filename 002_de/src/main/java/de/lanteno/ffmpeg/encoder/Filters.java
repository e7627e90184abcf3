package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.base.Checks;
import de.lanteno.ffmpeg.pipeline.AudioSinkFilter;
import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.transcode.OverlayPosition;

import java.io.File;

/**
 * Filter factory methods.
 */
public class Filters {
    private static final Logger log = LoggerFactory.getLogger(Filters.class);


    /**
     * Luma uses a 5x5 matrix at amount 1.0; chroma gets sizes 3 and amount 0.
     */
    public static BufferSinkFilter unsharpDefault() {
        return unsharp(5, 5, 1.f, 3, 3, 0f);
    }

    /**
     * Unsharp filter.
     *
     * @return the unsharp filter
     */
    public static BufferSinkFilter unsharp(int lumaX, int lumaY, float lumaAmount, int chromaX, int chromaY,
                                          float chromaAmount) {
        BufferSinkFilter result = new BufferSinkFilter();
        // %f always prints six decimals, e.g. unsharp=5:5:1.000000:0:0:0.000000. Locale.US keeps
        // the separator a dot whatever the default locale is.
        result.getGraph().append(String.format(Locale.US, "unsharp=%d:%d:%f:%d:%d:%f", lumaX, lumaY, lumaAmount,
                chromaX, chromaY, chromaAmount));
        return result;
    }

    /**
     * The output track is flagged top field first by TinterlaceFilter.
     */
    public static BufferSinkFilter tinterlaceMerge() {
        return tinterlace(FieldMode.MERGE);
    }

    /**
     * Creates a tinterlace filter with the given field mode.
     *
     * @param mode the field mode
     * @return the tinterlace filter
     */
    public static BufferSinkFilter tinterlace(FieldMode mode) {
        Preconditions.checkNotNull(mode, "mode is null");
        // The mode is kept on the filter because TinterlaceFilter derives the output scan type
        // from it.
        final BufferSinkFilter result = new TinterlaceFilter(mode);
        result.getGraph().append("tinterlace=" + mode.getValue());
        return result;
    }

    /**
     * Yadif with one output frame per input frame and autodetected field parity.
     */
    public static YadifFilter deinterlaceDefault() {
        return deinterlace(DeinterlaceMode.FRAME_FOR_EACH_FRAME);
    }

    /**
     * Deinterlace the input image.
     *
     * @param mode the deinterlace mode
     * @return the yadif filter
     */
    public static YadifFilter deinterlace(DeinterlaceMode mode) {
        return deinterlaceWithParity(mode, FieldParity.AUTODETECT);
    }


    /**
     * Unlike the other factories, no source arguments are set here; YadifFilter receives mode and
     * parity directly.
     */
    public static YadifFilter deinterlaceWithParity(DeinterlaceMode mode, FieldParity parity) {
        Preconditions.checkNotNull(mode, "mode is null");
        Preconditions.checkNotNull(parity, "parity is null");
        return new YadifFilter(mode, parity);
    }

    /**
     * Top field first with pattern "23".
     */
    public static BufferSinkFilter telecineDefault() {
        return telecine(TelecineField.TOP, TelecinePatterns.PATTERN_23);
    }

    /**
     * Convert progressive content to interlaced by applying a telecine pattern.
     *
     * @param field   the field to start with
     * @param pattern the telecine pattern
     * @return the telecine filter
     */
    public static BufferSinkFilter telecine(TelecineField field, String pattern) { // NOSONAR
        Preconditions.checkNotNull(field);
        Checks.checkStringNotEmpty(pattern);
        // The field is kept on the filter because it decides the reported output scan type.
        final BufferSinkFilter result = new TelecineFilter(field);
        // The generator holds the filter so durations follow the filter's own output frame rate.
        result.getPtsGenerator().setValue(new TelecineTimestamps(result));
        // Example: TOP with "23" gives telecine=first_field=top:pattern=23.
        result.getGraph().append(String.format("telecine=first_field=%s:pattern=%s", field.fieldValue, pattern));
        return result;
    }


    /**
     * Arguments are assembled later in NoiseFilter.configure from the options added to the
     * returned filter.
     */
    public static NoiseFilter noiseFilter() {
        return new NoiseFilter();
    }


    /**
     * Read a color LUT from a file.
     *
     * @param dotPath       the path of the LUT file
     * @param interpolation the interpolation method
     * @return a lut3d filter
     */
    public static BufferSinkFilter lut3d(String dotPath, InterpolationMode interpolation) {
        Checks.checkStringNotEmpty(dotPath);
        Preconditions.checkNotNull(interpolation);
        // The enum name is lowercased, e.g. TETRAHEDRAL gives
        // lut3d=file='<path>':interp=tetrahedral; the path is quoted for the graph's special characters.
        final String value = "lut3d=" + "file=" + quote(dotPath) + ":" + "interp=" + interpolation.name()
                .toLowerCase();
        final BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(value);
        return result;
    }

    /**
     * Changes the audio tempo by the given factor.
     *
     * @param playbackSlowDown the tempo factor
     * @return the atempo filter
     */
    public static AudioSinkFilter tempo(float playbackSlowDown) {
        final TempoFilter result = new TempoFilter(playbackSlowDown);
        // Output timestamps are counted from sample counts rather than taken from input frames.
        result.getPtsGenerator().setValue(new TempoTimestamps());
        // Float concatenation uses Float.toString, e.g. 0.5f gives atempo=0.5, independent of
        // locale.
        final String value = "atempo=" + playbackSlowDown;
        // replaces the sink's pass-through "anull"
        result.getGraph().replace(0, result.getGraph().length(), value);
        return result;
    }


    /**
     * Only keep frames whose scene value is greater than the given one.
     *
     * @param scene the scene change threshold in [0,1]
     * @return a select filter
     */
    public static BufferSinkFilter sceneSelect(double scene) {
        // Closed range, so both 0 and 1 are accepted.
        final Range<Double> validSceneRange = Range.closed(0d, 1d);
        Preconditions.checkArgument(validSceneRange.contains(scene), scene + " has to be in range " + "" +
                "[0,1]");
        // The comma inside gt() is escaped because a bare comma separates filters in a graph. One
        // decimal place is kept, so 0.34 and 0.3 give the same threshold.
        String value = String.format(Locale.US, "select='gt(scene\\,%.1f)'", scene);
        BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(value);
        return result;
    }

    /**
     * Adaptive denoising filter with default thresholds and 11 frames.
     *
     * @return an atadenoise filter
     */
    public static BufferSinkFilter adenoiseDefault() {
        // Per plane threshold a 0.02 and threshold b 0.04; 11 frames is odd and inside [5,129].
        return adenoise(0.02, 0.04, 0.02, 0.04, 0.02, 0.04, 11);
    }

    /**
     * Adaptive denoising filter. Thresholds a are in [0,0.3], thresholds b in [0,5], the number of frames
     * is odd and in [5,129].
     *
     * @param thresh00 threshold a of the first plane
     * @param thresh01 threshold b of the first plane
     * @param thresh10 threshold a of the second plane
     * @param thresh11 threshold b of the second plane
     * @param thresh20 threshold a of the third plane
     * @param thresh21 threshold b of the third plane
     * @param frames   the number of frames
     * @return atadenoise filter
     */
    public static BufferSinkFilter adenoise(double thresh00, double thresh01, double thresh10, double thresh11, double thresh20,
                                           double thresh21, int frames) {
        // All ranges here are closed, so both endpoints pass.
        final Range<Double> thresconstRange = Range.closed(0d, 0.3);
        Preconditions.checkArgument(thresconstRange.contains(thresh00), "threshold a for first plane out" +
                " of range " + thresconstRange);
        Preconditions.checkArgument(thresconstRange.contains(thresh10), "threshold a for second plane out" +
                " of range " + thresconstRange);
        Preconditions.checkArgument(thresconstRange.contains(thresh20), "threshold a for third plane out " +
                "of range " + thresconstRange);
        final Range<Double> thresholdRangeB = Range.closed(0d, 5.);
        Preconditions.checkArgument(thresholdRangeB.contains(thresh01), "threshold b for first plane out " +
                "of range " + thresholdRangeB);
        Preconditions.checkArgument(thresholdRangeB.contains(thresh11), "threshold b for second plane out " +
                "of range " + thresholdRangeB);
        Preconditions.checkArgument(thresholdRangeB.contains(thresh21), "threshold b for third plane out " +
                "of range " + thresholdRangeB);
        final Range<Integer> frameRange = Range.closed(5, 129);
        Preconditions.checkArgument(frameRange.contains(frames), "num frames out of range " + frameRange);
        // Checked after the range, so 4 is reported as out of range and 6 as not odd.
        Preconditions.checkArgument(frames % 2 != 0, "num frames must be odd number but was " + frames);
        // Locale.ENGLISH keeps dots, e.g. atadenoise=0a=0.020000:0b=0.040000:...:s=11.
        final String filterConstruction = String.format(Locale.ENGLISH,
                "atadenoise=" + "0a=%f:" + "0b=%f:" + "1a=%f:" + "1b=%f:" + "2a=%f:" + "2b=%f:" + "s=%d",
                thresh00, thresh01, thresh10, thresh11, thresh20, thresh21, frames);
        log.debug("creating atadenoise filter '{}'", filterConstruction);
        final BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(filterConstruction);
        return result;
    }

    /**
     * Converts the video stream to the given frame rate.
     *
     * @param targetFps the desired frame rate
     * @return a framerate filter
     */
    public static BufferSinkFilter framerate(FrameRate targetFps) {
        Preconditions.checkNotNull(targetFps, "target frame rate required");
        // Kept as a fraction so rates stay exact, e.g. 30000/1001 gives framerate=fps=30000/1001.
        final String filterConstruction = String.format(Locale.ENGLISH, "framerate=" + "fps=%d/%d",
                targetFps.getNumerator(), targetFps.getDenominator());
        log.debug("creating framerate filter '{}'", filterConstruction);
        final BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(filterConstruction);
        return result;
    }

    /**
     * Crop a rectangle from the source stream
     *
     * @param outputWidth  the output width
     * @param outputHeight the output height
     * @param cropX        the x coordinate of the crop area in input video
     * @param cropY        the y coordinate of the crop area in input video
     * @return a crop filter
     */
    public static BufferSinkFilter crop(int outputWidth, int outputHeight, int cropX, int cropY) {
        // Values are passed as given, e.g. crop(1280, 720, 0, 140) gives
        // crop=w=1280:h=720:x=0:y=140.
        final String filterConstruction = String.format(Locale.ENGLISH,
                "crop=" + "w=%d:" + "h=%d:" + "x=%d:" + "y=%d", outputWidth, outputHeight, cropX, cropY);
        log.debug("creating crop filter '{}'", filterConstruction);
        final BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(filterConstruction);
        return result;
    }

    /**
     * Rotates clockwise by the angle in radians; the output grows to hold the whole rotated picture.
     */
    public static BufferSinkFilter rotate(double radians) {
        return graph(String.format(Locale.ENGLISH, "rotate=a=%1$f:ow=rotw(%1$f):oh=roth(%1$f)", radians));
    }

    /**
     * Fades the picture in from black over the given duration from the start.
     */
    public static BufferSinkFilter fadeIn(TimeValue duration) {
        return graph(String.format(Locale.ENGLISH, "fade=t=in:st=0:d=%f", duration.getSeconds()));
    }

    /**
     * Fades the picture out to black over the given duration, so that it is black at the end time.
     */
    public static BufferSinkFilter fadeOut(TimeValue end, TimeValue duration) {
        return graph(String.format(Locale.ENGLISH, "fade=t=out:st=%f:d=%f", end.minus(duration).getSeconds(), duration.getSeconds()));
    }

    /**
     * Lays the image in the given file over the picture, x and y pixels in from the given corner.
     */
    public static BufferSinkFilter overlay(String path, OverlayPosition position, int x, int y) {
        boolean right = position == OverlayPosition.TOP_RIGHT || position == OverlayPosition.BOTTOM_RIGHT;
        boolean bottom = position == OverlayPosition.BOTTOM_LEFT || position == OverlayPosition.BOTTOM_RIGHT;
        return graph("movie=filename=" + quote(path) + "[ov];[in][ov]overlay=x=" + (right ? "W-w-" + x : x)
                + ":y=" + (bottom ? "H-h-" + y : y) + "[out]");
    }

    /**
     * Burns in a running timecode from the given start (drawtext) at the x, y expressions, on a box
     * of the given colour and border; colours as "0xffffff@0.5". Off, the picture passes.
     */
    public static BufferSinkFilter timecodeOverlay(File fontFile, int fontSize, String color, Timecode start,
            boolean shadow, String x, String y, boolean enabled, String background, int boxBorder) {
        if (!enabled) {
            return graph("null");
        }
        FrameRate rate = start.getFrameRate();
        return graph(String.format(Locale.ENGLISH, "drawtext=fontfile=%s:timecode=%s:rate=%d/%d:fontsize=%d:fontcolor=%s"
                        + ":x=%s:y=%s:box=1:boxcolor=%s:boxborderw=%d%s", quote(fontFile.getAbsolutePath()),
                quote(start.format().replace(":", "\\:")), rate.getNumerator(), rate.getDenominator(), fontSize, color,
                x, y, background, boxBorder, shadow ? ":shadowx=2:shadowy=2" : ""));
    }

    /** Quotes a value for the filter graph, so it may hold the graph's special characters. */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static BufferSinkFilter graph(String description) {
        BufferSinkFilter result = new BufferSinkFilter();
        result.getGraph().append(description);
        return result;
    }
}

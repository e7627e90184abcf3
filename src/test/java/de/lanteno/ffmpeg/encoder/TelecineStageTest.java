/*
 * Loads the FFmpeg native library and describes a one-second 64x48 film stream. It configures the
 * telecine filter with that description and checks the scan type and frame rate of the output
 * stream it reports.
 */
package de.lanteno.ffmpeg.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.jni.Library;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import org.junit.jupiter.api.Test;

/**
 * The transcoder's telecine stage (PipelineTranscodingCallable's interlace step for film input):
 * 2:3 pulldown turns 23.976 progressive frames into 29.97 interlaced ones, top field first.
 */
class TelecineStageTest {

    @Test
    void pullsFilmDownToInterlacedNtsc() {
        // The native library has to be loaded before any filter is created.
        Library.load(FFmpegLibrary.class);
        VideoStreamBuilder film = new VideoStreamBuilder().setWidth(64).setHeight(48).setPixelFormat(PixelFormat.YUV420P)
                .setFrameRate(FrameRate.NTSC_FILM_FPS_24).setPixelAspectRatio(AspectRatio.of(1, 1))
                .setFieldOrder(ScanType.PROGRESSIVE);
        film.setTimeBase(TimeBase.of(1, 24000));
        film.setStartTime(TimeValue.of(0, TimeBase.of(1, 24000)));
        // 24024 ticks at 1/24000 is 1.001 seconds, which is 24 frames of 1001/24000 s each at
        // 23.976 fps.
        film.setDuration(TimeValue.of(24024, TimeBase.of(1, 24000)));

        // The filter uses TOP for the field and PATTERN_23 for the pulldown cadence.
        BufferSinkFilter telecine = Filters.telecine(TelecineField.TOP, TelecinePatterns.PATTERN_23);
        try {
            VideoStream output = (VideoStream) telecine.configure(film.buildVideoStream()).getStream();
            assertEquals(ScanType.INTERLACED_TOP_FIELD_FIRST, output.getScanType());
            assertEquals(FrameRate.NTSC_FPS_29_97, output.getFrameRate());
        } finally {
            // The filter is disposed in finally, so it is released even when an assertion fails.
            telecine.dispose();
        }
    }
}

/*
 * Mutable holder that VideoStream fills with stream-level defaults and then refines by decoding:
 * start time, crop area, sample aspect ratio, field order and a variable-frame-rate flag.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.time.RationalTime;

/**
 * Values gathered while probing a video stream.
 */
class ProbeResult {
        RationalTime startTime;
        CleanAperture cropArea;
        AspectRatio sampleAspectRatio;
        ScanOrder fieldOrder;
        boolean variableFrameRate;
    }

package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CropRect;
import de.lanteno.media.av.time.Timestamp;

/**
 * Values gathered while probing a video stream.
 */
class ProbeResult {
        /**
         * The constructor seeds these fields and probeFrames may overwrite any of them.
         */
        Timestamp startTime;
        CropRect crop;
        AspectRatio sampleAspectRatio;
        de.lanteno.media.av.FieldOrder fieldOrder;
        boolean variableFrameRate;
    }

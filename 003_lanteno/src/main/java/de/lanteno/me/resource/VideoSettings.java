/*
 * Video encoding options for a transcode output: codec, bit rate, frame size, rotation, scan type,
 * frame rate and how rate changes are handled, display aspect ratio, quality, GOP size, preset,
 * camera and creative LUT names, and copy and suppress flags. Every component is nullable.
 */
package de.lanteno.me.resource;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.components.transcoding.FrameRateConversion;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.me.json.CodecDeserializer;
import de.lanteno.me.json.CompressionDeserializer;
import de.lanteno.me.json.RationalSerializer;
import de.lanteno.me.json.VideoFormatDeserializer;
import de.lanteno.me.json.VideoFormatSerializer;

import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The size, frame rate and display aspect ratio components are written and read through the custom
 * Jackson classes named on each of them, not the default mapping.
 */
public record VideoSettings(@Nullable String codec,
                            @Nullable Integer bitRate,
                            @Nullable @JsonSerialize(using = VideoFormatSerializer.class) @JsonDeserialize(using = VideoFormatDeserializer.class)
                            Resolution2 size,
                            @Nullable Rotation rotationPolicy,
                            @Nullable ScanTypeOption scanType,
                            @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = CompressionDeserializer.class)
                            FrameRate frameRate,
                            @Nullable FrameRateConversion frameRateChangeHandlingOption,
                            @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = CodecDeserializer.class)
                            AspectRatio displayAspectRatio,
                            @Nullable Integer videoQuality,
                            @Nullable Integer gopSize,
                            @Nullable String preset,
                            @Nullable String cameraLut,
                            @Nullable String creativeLut,
                            @Nullable Boolean copy,
                            @Nullable Boolean suppress) {
}

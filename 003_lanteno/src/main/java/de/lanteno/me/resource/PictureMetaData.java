package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.lanteno.me.json.CaptureSettingsDeserializer;
import de.lanteno.me.json.CaptureSettingsSerializer;
import de.lanteno.me.json.DeviceInfoDeserializer;
import de.lanteno.me.json.DeviceInfoSerializer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;

import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Version 1 metadata of a picture; every component may be null.
 */
public record PictureMetaData(
        @Nullable de.lanteno.media.av.AspectRatio pixelAspectRatio,
        @Nullable String dimension,
        @Nullable Float frameRate,
        @Nullable PixelFormat pixelFormat,
        @Nullable
        @JsonSerialize(using = CaptureSettingsSerializer.class)
        @JsonDeserialize(using = CaptureSettingsDeserializer.class)
        ExifData exif,
        @Nullable
        @JsonSerialize(using = DeviceInfoSerializer.class)
        @JsonDeserialize(using = DeviceInfoDeserializer.class)
        TiffData tiff,
        @JsonProperty("_meta")
        @Nullable
        ResponseMeta meta,
        @Nullable String format
) implements MediaMetaData {
}

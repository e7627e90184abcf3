/*
 * Carries the version 2 description of a picture as one immutable record. The EXIF and TIFF blocks
 * go through their own serializer and deserializer pairs when read from or written to JSON. Every
 * component except schemaVersion may be null. The of method keeps all other components and puts a
 * new meta block in place, so processing details can be attached to a finished description without
 * the caller listing each component.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.lanteno.me.json.CaptureSettingsDeserializer;
import de.lanteno.me.json.CaptureSettingsSerializer;
import de.lanteno.me.json.DeviceInfoDeserializer;
import de.lanteno.me.json.DeviceInfoSerializer;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Version 2 metadata of a picture; schemaVersion is the only required component and meta appears
 * in JSON as "_meta".
 */
public record PictureMetaDataV2(
        @Nonnull String schemaVersion,
        @Nullable String format,
        @Nullable Long fileSize,
        @Nullable Resolution resolution,
        @Nullable Float frameRate,
        @Nullable Color color,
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
        ResponseMeta meta
) implements MediaMetaData {

    /**
     * Copy with only meta replaced.
     */
    public static PictureMetaDataV2 of(PictureMetaDataV2 metaData, @Nullable ResponseMeta newMeta) {
        // Each component is passed through in declaration order, so a component added to the
        // record must be added here too or this call no longer matches the canonical constructor.
        return new PictureMetaDataV2(metaData.schemaVersion(), metaData.format(), metaData.fileSize(),
                                     metaData.resolution(), metaData.frameRate(), metaData.color(),
                                     metaData.exif(), metaData.tiff(), newMeta);
    }
}

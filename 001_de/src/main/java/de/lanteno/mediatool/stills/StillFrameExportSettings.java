/*
 * Value object for still image export options: format, target size, scaling, rotation, quality and
 * a like-source flag. Callers fill it with setters and then call createExporter for each source.
 * deriveEncoder maps the format to a codec, and the other fields configure the builder. Defaults
 * are JPEG, boxfit scaling, unchanged orientation, no size and no quality.
 */
package de.lanteno.mediatool.stills;

import com.google.common.base.Preconditions;

import de.lanteno.content.IoSource;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.components.FrameExtractorBuilder;
import de.lanteno.media.components.transcode.Preset;

import java.io.File;

public class StillFrameExportSettings {
    private ContainerFormat format = ContainerFormat.JPEG;
    private File file;
    private String fileNameExpression;
    private Resolution resolution;
    private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
    private Rotation rotation = Rotation.KEEP_ORIENTATION;
    private boolean likeSource;

    /**
     * Sentinel for no chosen quality; any other value reaches the encoder and is saved.
     */
    public static final float NO_QUALITY = 0f;
    private float quality = NO_QUALITY;

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public ContainerFormat getFormat() {
        return format;
    }

    /**
     * Returns null when format is null and throws for any format besides JPEG, PNG and TIFF.
     */
    public VideoEncoder deriveEncoder() {
        if(format == null) {
            return null;
        }

        if(ContainerFormat.JPEG == format) {
            return CodecRegistry.mjpegVideoCodec;
        } else if(ContainerFormat.PNG == format) {
            return CodecRegistry.pngVideoCodec;
        } else if(ContainerFormat.TIFF == format) {
            return CodecRegistry.tiffVideoCodec;
        } else {
            throw new IllegalStateException("Cannot derive encoder for format " + format);
        }
    }

    public void setFormat(ContainerFormat format) {
        this.format = format;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void setResolution(int width, int height) {
        resolution = Resolution.of(width, height);
    }

    /**
     * Needs a resolution to be set first, since there is no default size.
     */
    public int getWidth() {
        return resolution.getWidth();
    }

    public int getHeight() {
        return resolution.getHeight();
    }

    public void setLikeSource(boolean likeSource) {
        this.likeSource = likeSource;
    }

    public boolean isLikeSource() {
        return likeSource;
    }

    public String getFileNameExpression() {
        return fileNameExpression;
    }

    public void setFileNameExpression(String fileNameExpression) {
        this.fileNameExpression = fileNameExpression;
    }

    public ScaleMode getScalingStrategy() {
        return scalingStrategy;
    }

    public void setScalingStrategy(ScaleMode scalingStrategy) {
        // Null is rejected, and the field starts non-null, so createExporter always has a
        // strategy.
        Preconditions.checkNotNull(scalingStrategy);
        this.scalingStrategy = scalingStrategy;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        Preconditions.checkNotNull(rotation);
        this.rotation = rotation;
    }

    /**
     * With likeSource the size, scale mode and orientation are not set on the builder; otherwise a
     * resolution must be set. Quality, when present, is first rounded (94.6 becomes 95), then
     * converted by Preset.toQscale, then rounded again to an int.
     */
    public FrameExtractorBuilder createExporter(IoSource source) {
        FrameExtractorBuilder builder = new FrameExtractorBuilder().setContent(source)
                .setMode(deriveEncoder());

        if(!likeSource) {
            builder.setSize(getWidth(), getHeight())
                    .setScaleMode(getScalingStrategy());

            builder.setOrientationMode(getRotation());
        }

        if(quality != NO_QUALITY) {
            // the pipeline pins the encoder's quantizer to the builder's frame step (qmin = qmax)
            builder.setFrameStep((int) Math.round(Preset.toQscale(Math.round(quality))));
        }

        return builder;
    }

    @Override
    public String toString() {
        return "StillFrameExportSettings [format=" + format + ", file=" + file + ", fileNameExpression="
                + fileNameExpression + ", resolution=" + resolution + ", scalingStrategy=" + scalingStrategy
                + "]";
    }
}

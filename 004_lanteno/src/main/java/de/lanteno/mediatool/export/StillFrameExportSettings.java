/*
 * Mutable still image export settings that createTransform turns into a media pipeline Transform
 * for one input. They cover format, target size, scaling, rotation, quality and a like-source
 * flag. The format selects an ffmpeg encoder. Unless likeSource is set, the transform reads the
 * resolution through getWidth and getHeight, which throw NullPointerException when no resolution
 * was set. A quality equal to UNSET_QUALITY adds no quality filter.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegEncoders;
import de.lanteno.io.MediaInput;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.components.MediaPipeline;
import de.lanteno.media.components.Transform;
import de.lanteno.media.components.filters.QualityFilter;

import java.io.File;

public class StillFrameExportSettings {

    private ContainerFormat format = ContainerFormat.JPEG;
    private File file;
    private String fileNameExpression;
    private ImageSize resolution;
    private ScalingStrategy scalingStrategy = ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO;
    private OrientationMode rotationPolicy = OrientationMode.AUTOMATIC;
    private boolean likeSource;

    /**
     * Zero marks quality as unset; setQuality stores any value unchecked.
     */
    public static final float UNSET_QUALITY = 00f;
    private float quality = UNSET_QUALITY;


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
     * A null format yields a null encoder; JPEG, PNG and TIFF map to the matching encoders, and
     * any other format throws IllegalStateException.
     */
    public Encoder getEncoder() {
        if (format == null) {
            return null;
        }
        Encoder ret;
        if (ContainerFormat.JPEG == format) {
            ret = FfmpegEncoders.MJPEG_VIDEO_ENCODER;
        } else if (ContainerFormat.PNG == format) {
            ret = FfmpegEncoders.PNG_VIDEO_ENCODER;
        } else if (ContainerFormat.TIFF == format) {
            ret = FfmpegEncoders.TIFF_VIDEO_ENCODER;
        } else {
            throw new IllegalStateException("Cannot derive encoder for format " + format);
        }
        return ret;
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

    public ImageSize getResolution() {
        return resolution;
    }

    public void setResolution(ImageSize resolution) {
        this.resolution = resolution;
    }

    public void setResolution(int width, int height) {
        resolution = ImageSize.of(width, height);
    }

    public int getWidth() {
        return resolution.getWidth();
    }

    public int getHeight() {
        return resolution.getHeight();
    }

    public void setLikeSource(boolean likeSource) {
        this.likeSource = likeSource;
    }

    /**
     * The same resolution as the source, regardless of scale type.
     */
    public boolean isLikeSource() {
        return likeSource;
    }

    public String getFileNameExpression() {
        return fileNameExpression;
    }

    public void setFileNameExpression(String fileNameExpression) {
        this.fileNameExpression = fileNameExpression;
    }

    public ScalingStrategy getScalingStrategy() {
        return scalingStrategy;
    }

    public void setScalingStrategy(ScalingStrategy scaleType) {
        // Null is rejected, so the scaling strategy is never null.
        Preconditions.checkNotNull(scaleType);
        this.scalingStrategy = scaleType;
    }

    public OrientationMode getRotationPolicy() {
        return rotationPolicy;
    }

    public void setRotationPolicy(OrientationMode rotationPolicy) {
        // Null is rejected, so the rotation policy stays non-null and callers may read it without
        // checks.
        Preconditions.checkNotNull(rotationPolicy);
        this.rotationPolicy = rotationPolicy;
    }

    /**
     * Steps run in order: encoder, then size, scaling and orientation unless likeSource is set,
     * then the quality filter when quality is set.
     */
    public Transform createTransform(MediaInput source) {
        Transform transform = MediaPipeline.builder(source).encoder(getEncoder());
        if (!likeSource) {
            transform.size(getWidth(), getHeight()).scaling(getScalingStrategy());
            transform.orientation(getRotationPolicy());
        }
        if (quality != UNSET_QUALITY) {
            transform.filter(QualityFilter.forQuality(quality));
        }
        return transform;
    }

    /**
     * Leaves out rotation, quality and likeSource.
     */
    @Override
    public String toString() {
        return "StillFrameExportSettings [format=" + format + ", file=" + file + ", fileNameExpression="
                + fileNameExpression + ", resolution=" + resolution + ", scalingStrategy=" + scalingStrategy + "]";
    }

}

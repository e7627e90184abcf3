package de.lanteno.media.components.metadata;

import com.google.common.collect.Lists;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.datastore.AppStorage;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileUtils;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.FrameExtractorBuilder;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.lut.LutManager;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.extraction2.ExtractionConfig;
import de.lanteno.media.components.extraction2.IndexedSize;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's frame extraction: key frames, thumbnails and thumbnail strips. Technical metadata,
 * folder media containers and the cache on disk are the program's MediaMetadataCache, which this
 * hands them on to.
 */
public class MediaCacheManager {

    /**
     * The kinds of cached data an item has.
     */
    public enum CacheType {
        TECHNICAL_METADATA,
        THUMBNAILS,
        KEYFRAMES
    }

    /**
     * The engine's cache settings as its configuration hands them over: readOnly keeps a cache
     * from being filled, cacheEnabled false reads every request anew.
     */
    public static final class CacheOptions {
        private final boolean readOnly;
        private final boolean cacheEnabled;

        private CacheOptions(Builder builder) {
            this.readOnly = builder.readOnly;
            this.cacheEnabled = builder.cacheEnabled;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isCacheEnabled() {
            return cacheEnabled;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private boolean readOnly;
            private boolean cacheEnabled = true;

            public Builder readOnly(boolean readOnly) {
                this.readOnly = readOnly;
                return this;
            }

            public Builder cacheEnabled(boolean cacheEnabled) {
                this.cacheEnabled = cacheEnabled;
                return this;
            }

            public CacheOptions build() {
                return new CacheOptions(this);
            }
        }
    }

    private final MediaMetadataCache metadataCache;

    /**
     * Takes the engine configuration's services and settings and the program's metadata cache; the
     * frames are decoded from the items' own files, with the LUTs each request names.
     */
    public MediaCacheManager(PermissionChecker featureChecker, AppStorage storage, ConfigLoader configLoader,
                             DescriptiveMetadataStore descriptiveMetadata, EventBroker eventBroker,
                             MountPointRegistry volumeRegistry, LutManager lutManager, CacheOptions options,
                             MediaMetadataCache metadataCache) {
        this.metadataCache = metadataCache;
    }

    /**
     * The item's metadata in the given model, from the program's cache.
     */
    public <T> T getMetadata(Adaptable item, Class<T> typeToken) {
        return metadataCache.getMetadata(item, typeToken);
    }

    /**
     * The folder media container (camera card structure) holding the file, or null, from the
     * program's cache.
     */
    public MediaHandler detectMediaContainer(RegularFile file, boolean findSampleContainers, boolean detectMissingShotInfos) {
        return metadataCache.detectMediaContainer(file, findSampleContainers, detectMissingShotInfos);
    }

    /**
     * Decodes the frames at the option's time values, scaled to its dimensions and with its LUTs
     * applied. The caller releases the frames.
     */
    public List<MediaBuffer> extractKeyframes(FsNode entry, ThumbnailOptions thumbnailOptions) {
        final FrameExtractorBuilder builder = VideoFramePipeline.builderFor(FileUtils.toContent(FileHelper.resourceToFile(entry)))
                .setSize(thumbnailOptions.getWidth(), thumbnailOptions.getHeight())
                .setTimestampSource(Lists.transform(thumbnailOptions.getTimeValues(), t -> TimeValue.of(t.ticks, t.timebase)))
                .setInterpolation(thumbnailOptions.getInterpolation())
                .setPreFilter(thumbnailOptions.getPrimaryTarget())
                .setPostFilter(thumbnailOptions.getSecondaryTarget())
                .setFormat(PixelFormat.BGRA);
        if (thumbnailOptions.getScalingStrategy() != null) {
            builder.setScaleMode(thumbnailOptions.getScalingStrategy());
        }
        if (thumbnailOptions.getRotationPolicy() != null) {
            builder.setOrientationMode(thumbnailOptions.getRotationPolicy());
        }
        final VideoFramePipeline extractor = builder.build();
        try {
            final List<MediaBuffer> frames = new ArrayList<>();
            for (MediaBuffer frame : extractor) {
                frames.add(frame);
            }
            return frames;
        } finally {
            extractor.dispose();
        }
    }

    /**
     * The entry's first frame, scaled and with the config's LUTs applied, encoded as JPEG in the
     * buffer's only byte buffer. Its video track metadata gives the encoded size. The caller
     * releases the buffer.
     */
    public MediaBuffer extractThumbnail(FsNode entry, ExtractionConfig config) {
        final BufferedImage image = decodeImages(entry, config, List.of(RationalTime.ZERO)).getFirst();
        final VideoStreamBuilder track = new VideoStreamBuilder().setWidth(image.getWidth()).setHeight(image.getHeight());
        track.setTimeBase(TimeBase.DEFAULT);
        return encodeJpeg(image, config)
                .setMetadata(Track.class, track.buildVideoStream())
                .build();
    }

    /**
     * The config's number of frames, the first at its threshold and each next one two thresholds
     * later, stitched top to bottom and encoded as JPEG in the buffer's only byte buffer. Its
     * metadata gives one frame's size and the number of frames. The caller releases the buffer.
     */
    public MediaBuffer extractThumbnailStrip(FsNode entry, ExtractionConfig config) {
        final List<RationalTime> times = new ArrayList<>();
        for (int i = 0; i < config.getNumFrames(); i++) {
            times.add(config.getFrameExtractionThreshold().scale(2 * i + 1));
        }
        final List<BufferedImage> images = decodeImages(entry, config, times);
        final int width = images.getFirst().getWidth();
        final int height = images.getFirst().getHeight();
        final BufferedImage strip = new BufferedImage(width, height * images.size(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = strip.createGraphics();
        for (int i = 0; i < images.size(); i++) {
            graphics.drawImage(images.get(i), 0, height * i, null);
        }
        graphics.dispose();
        return encodeJpeg(strip, config)
                .setMetadata(IndexedSize.class, new IndexedSize(images.size(), new Dimension2(width, height)))
                .build();
    }

    private List<BufferedImage> decodeImages(FsNode entry, ExtractionConfig config, List<RationalTime> times) {
        final FrameExtractorBuilder builder = VideoFramePipeline.builderFor(FileUtils.toContent(FileHelper.resourceToFile(entry)))
                .setSize(config.getTargetDimension().getWidth(), config.getTargetDimension().getHeight())
                .setTimestampSource(Lists.transform(times, t -> TimeValue.of(t.ticks, t.timebase)))
                .setInterpolation(config.getInterpolationMode())
                .setPreFilter(config.getCameraLut())
                .setPostFilter(config.getCreativeLut())
                .setFormat(PixelFormat.BGRA);
        if (config.getScalingStrategy() != null) {
            builder.setScaleMode(config.getScalingStrategy());
        }
        final VideoFramePipeline extractor = builder.build();
        final List<BufferedImage> images = new ArrayList<>();
        try {
            for (MediaBuffer frame : extractor) {
                try {
                    images.add(new ImageConverter().toImage(frame));
                } finally {
                    frame.release();
                }
            }
        } finally {
            extractor.dispose();
        }
        if (images.isEmpty()) {
            throw new IllegalStateException("No frame extracted from " + entry);
        }
        return images;
    }

    private static MediaBufferBuilder encodeJpeg(BufferedImage image, ExtractionConfig config) {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality((float) config.getJpegQuality());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return new MediaBufferBuilder().setMediaType(MediaType.VIDEO).setBuffers(ByteBuffer.wrap(out.toByteArray()));
    }
}

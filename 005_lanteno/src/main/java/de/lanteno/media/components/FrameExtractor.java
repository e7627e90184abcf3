/*
 * Turns a media container, a still image or an already decoded stream into a sequence of output
 * frames that can be cropped, LUT-graded, scaled, rotated and encoded. The constructor picks a
 * source through createSource and then chains stages onto an AVPipelineBuilder in a fixed order:
 * source, decoders, frame selection (skip, timestamp selector, every-nth, out-point, custom
 * predicate), crop, LUTs, scaler, zoom crop, rotation, encoder, and last a BufferCollector.
 * Callers read frames through iterator(), which delegates to that collector, and dispose()
 * releases the pipeline. The filter elements in this package read the package-visible fields
 * everyNthFrame, outPoint and log directly from their owner.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import de.lanteno.arriraw.decoder.ArriRawDecoder;
import de.lanteno.base.Disposables;
import de.lanteno.base.LifecycleService;
import de.lanteno.braw.decoder.BrawDecoder;
import de.lanteno.ffmpeg.FfmpegEncoder;
import de.lanteno.ffmpeg.memory.AvBufferAllocator;
import de.lanteno.ffmpeg.pipeline.DeinterlaceMode;
import de.lanteno.ffmpeg.pipeline.EncoderNode;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FieldParity;
import de.lanteno.ffmpeg.pipeline.FilterFactory;
import de.lanteno.ffmpeg.pipeline.FrameReader;
import de.lanteno.ffmpeg.pipeline.LutOptions;
import de.lanteno.ffmpeg.pipeline.VideoTranscoder;
import de.lanteno.imageio.ImageIO;
import de.lanteno.imageio.ImageIOFileSource;
import de.lanteno.imageio.frames.JpegEncoder;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.ColorModel;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.CropRect;
import de.lanteno.media.av.DecodeRegion;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.FrameSize;
import de.lanteno.media.av.MediaConstants;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.RotationPolicy;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.nodes.ScaleableVideoDecoder;
import de.lanteno.media.av.nodes.ScalerNode;
import de.lanteno.media.av.pipeline.AVContainerSource;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.AVPipelineBuilder;
import de.lanteno.media.av.pipeline.AppleImageIOFileSource;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.FlushEvent;
import de.lanteno.media.av.pipeline.ImageSourceNode;
import de.lanteno.media.av.pipeline.MacProResDecoder;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.PropagationOrder;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.SourceNode;
import de.lanteno.media.av.pipeline.sink.BufferCollector;
import de.lanteno.media.av.pipeline.source.DecodedStreamSource;
import de.lanteno.media.av.stream.ContainerInfo;
import de.lanteno.media.av.stream.ImageInfo;
import de.lanteno.media.av.stream.StreamMatcher;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.lut.FrameProcessor;
import de.lanteno.media.components.lut.LutFile;
import de.lanteno.platform.Platform;
import de.lanteno.prores.decoder.ProResDecoder;
import de.lanteno.red.decode.RedDecoder;
import de.lanteno.vfs.Content;
import de.lanteno.vfs.Digest;
import de.lanteno.vfs.LocalItem;
import de.lanteno.content.RegularFile;
import de.lanteno.vfs.local.LocalFiles;

import java.io.File;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameExtractor implements LifecycleService, Iterable<Buffer> {

	private final int width;
	private final int height;
	private final ScalingStrategy scalingStrategy;
	private final RotationPolicy rotationPolicy;
	private final PixelFormat pixelFormat;
	/**
	 * Output color range for the scaler. When null, addScaler uses ColorRange.JPEG, so a stream in
	 * any other range gets a scaler stage even if no resize is requested.
	 */
	private final ColorRange imageFormat;
	private final Encoder encoder;
	/**
	 * Passed to ffmpeg encoders as both qmin and qmax, which pins the quantizer to this single
	 * value.
	 */
	private final int qualityLevel;
	/**
	 * Fraction that addEncoder multiplies by 100 and truncates for the JPEG encoder, e.g. 0.5
	 * becomes 50.
	 */
	private double jpegQuality;

	private final AVPipeline pipeline;

	private final MediaValue inPoint;
	/**
	 * Package-visible because FrameExtractorEndpointEnforcer compares each frame time against it.
	 */
	final MediaValue outPoint;
	/**
	 * Package-visible because EveryNthFramePredicate reads it. Values of 1 or less add no
	 * every-nth filter, so every frame is kept.
	 */
	int everyNthFrame;
	/**
	 * Assigned in every successful constructor branch as the last pipeline stage. iterator() reads
	 * it.
	 */
	private BufferCollector bufferCollector;

	private final Predicate<Buffer> framePredicate;

	/**
	 * In preview mode RED and BRAW decode a reduced region, and image sources may use their
	 * smaller preview stream.
	 */
	private final boolean previewMode;

	private final boolean allowUpscaling;

	public static FrameExtractorBuilder builderFrom(Content pCurrentFile) {
		return new FrameExtractorBuilder().content(pCurrentFile);
	}

	public static FrameExtractorBuilder builderFrom(SourceNode source) {
		return new FrameExtractorBuilder().source(source);
	}

	final Logger log = LoggerFactory.getLogger(FrameExtractor.class);

	/**
	 * LutOptions handed unchanged to every LUT filter that addLut creates.
	 */
	private final LutOptions auxiliaryElement;

	private final FrameProcessor lutSource;

	private final FrameProcessor extraLutSource;

	/**
	 * Only consulted by resolveColorSpace when an encoder is set and no explicit pixelFormat was
	 * given.
	 */
	private final boolean highBitDepth;

	/**
	 * Copies the builder settings, then builds the pipeline for the source type. If any step
	 * throws, the source is disposed before the exception is rethrown.
	 */
	FrameExtractor(FrameExtractorBuilder builder) {
		width = builder.width;
		height = builder.height;
		scalingStrategy = builder.scalingStrategy;
		rotationPolicy = builder.rotationPolicy;
		pixelFormat = builder.pixelFormat;
		imageFormat = builder.imageFormat;
		if (builder.encoder != null) {
			// addEncoder only knows how to configure these two kinds of encoder. Any other encoder
			// fails here with IllegalStateException, before any source is opened.
			Preconditions.checkState(
				builder.encoder instanceof FfmpegEncoder || builder.encoder == ImageIO.TURBO_JPEG,
				"currently only ffmpeg encoders or OpenImageIO turbo JPEG are supported: " + builder.encoder
			);
			encoder = builder.encoder;
		} else {
			encoder = null;
		}
		qualityLevel = builder.qualityLevel;
		jpegQuality = builder.jpegQuality;
		inPoint = builder.inPoint;
		outPoint = builder.outPoint;
		everyNthFrame = builder.everyNthFrame;
		framePredicate = builder.framePredicate;
		previewMode = builder.previewMode;
		allowUpscaling = builder.allowUpscaling;
		auxiliaryElement = builder.auxiliaryElement;
		lutSource = builder.lutSource;
		extraLutSource = builder.extraLutSource;
		highBitDepth = builder.highBitDepth;

		log.debug("dimensions {} x {}", width, height);
		log.debug("scaling strategy {}", scalingStrategy);
		log.debug("rotation policy {}", rotationPolicy);
		log.debug("preview mode {}", previewMode);
		log.debug("codec {}, pixel format {}", encoder, pixelFormat);
		log.debug("in/out {} - {}", inPoint, outPoint);
		log.debug("usingEvery {}", everyNthFrame);
		log.debug("framePredicate {}", framePredicate);
		log.debug("allowUpscaling {}", allowUpscaling);
		if (log.isDebugEnabled()) {
			if (builder.timestamps != null) {
				log.debug("timestamp source {}", builder.timestamps);
			}
		}

		AVPipelineBuilder pipelineBuilder = new AVPipelineBuilder();

		// A content item wins over a caller-supplied SourceNode. See createSource.
		SourceNode realSource = createSource(builder);
		try {
			if (realSource instanceof AVContainerSource) {
				AVContainerSource containerNode = (AVContainerSource) realSource;
				ContainerInfo container = containerNode.getMetadata();
				VideoStream videoStream = container.getVideoStream();
				Preconditions.checkNotNull(videoStream, "Cannot use FrameExtractor on AVContainerSource without video stream");

				if (videoStream.getStartTime().isGreaterThan(MediaValue.ZERO)) {
					log.debug("Video start offset {}", videoStream.getStartTime());
				}

				// Kept so that the in-point seek below and the timestamp selector can convert
				// requested times into this stream's units.
				TimeBase timebase = videoStream.getTimeBase();

				pipelineBuilder.add(realSource);

				// Restricts the container source to the streams that StreamMatcher selects for
				// this container.
				realSource.streamFilter().set(StreamMatcher.forContainer(container));

				// Chooses a decoder per stream by codec. RED and BRAW decoders run single-threaded
				// to RGB48LE, and in preview mode they decode the supported region that
				// forTargetSize picks for the stream size and the requested width and height.
				// Otherwise they decode the full frame. Codecs not listed fall through to the
				// generic VideoTranscoder.
				pipelineBuilder.addDecoderFactory(streamIn -> {
					if (MediaConstants.RED_RAW.equals(streamIn.getCodec())) {
						// red decoder
						RedDecoder redDecoder_0 = new RedDecoder();
						DecodeRegion region = previewMode ?
								DecodeRegion.forTargetSize(redDecoder_0.supportedRegions(), ((VideoStream) streamIn).getWidth(),
										((VideoStream) streamIn).getHeight(), width, height) :
								DecodeRegion.FULL;
						redDecoder_0.region().set(region);
						redDecoder_0.pixelFormat().set(PixelFormat.RGB48LE);
						redDecoder_0.threads().set(1);
						return redDecoder_0;
					} else if (MediaConstants.RED_RAW_SECONDARY.equals(streamIn.getCodec())) {
						// red decoder
						RedDecoder redDecoder_1 = new RedDecoder(false, true);
						DecodeRegion region = previewMode ?
								DecodeRegion.forTargetSize(redDecoder_1.supportedRegions(), ((VideoStream) streamIn).getWidth(),
										((VideoStream) streamIn).getHeight(), width, height) :
								DecodeRegion.FULL;
						redDecoder_1.region().set(region);
						redDecoder_1.pixelFormat().set(PixelFormat.RGB48LE);
						redDecoder_1.threads().set(1);
						return redDecoder_1;
					} else if (MediaConstants.PRORES.equals(streamIn.getCodec())) {
						ScaleableVideoDecoder decoderNode_0;
						// On macOS the platform ProRes decoder is used. Elsewhere the bundled one
						// is used. Both always decode the full region, even in preview mode.
						if (Platform.isMac()) {
							decoderNode_0 = new MacProResDecoder();
						} else {
							decoderNode_0 = new ProResDecoder();
						}
						decoderNode_0.region().set(DecodeRegion.FULL);
						return decoderNode_0;
					} else if (MediaConstants.BRAW.equals(streamIn.getCodec())) {
						BrawDecoder decoderNode_1 = new BrawDecoder();
						DecodeRegion region = previewMode ?
								DecodeRegion.forTargetSize(decoderNode_1.supportedRegions(), ((VideoStream) streamIn).getWidth(),
										((VideoStream) streamIn).getHeight(), width, height) :
								DecodeRegion.FULL;
						decoderNode_1.region().set(region);
						decoderNode_1.pixelFormat().set(PixelFormat.RGB48LE);
						decoderNode_1.threads().set(1);
						decoderNode_1.hardwareAcceleration().set(false);
						decoderNode_1.largeFileSupport().set(true);
						return decoderNode_1;
					} else if (MediaConstants.ARRIRAW.equals(streamIn.getCodec())) {
						ArriRawDecoder decoderNode_2 = new ArriRawDecoder();
						return decoderNode_2;
					}
					return new VideoTranscoder(); // av libs decoder
				});

				pipelineBuilder.add(FFmpeg.create());

				// Top-field-first scans map to TOP_FIELD_FIRST. Every other interlaced scan type
				// is treated as bottom field first.
				if (videoStream.isInterlaced()) {
					pipelineBuilder.add(
							FilterFactory.deinterlace(
									DeinterlaceMode.FRAME_FOR_EACH_FRAME,
									videoStream.getScanType().equals(ScanType.INTERLACED_TOP_FIELD_FIRST) ?
											FieldParity.TOP_FIELD_FIRST :
											FieldParity.BOTTOM_FIELD_FIRST
							)
					);
				}

				// && binds tighter than ||, so a SkipElement is added either for a positive in
				// point or whenever a timestamp list is given. A null in point with timestamps
				// still adds it.
				if (inPoint != null && inPoint.isGreaterThan(MediaValue.ZERO) || builder.timestamps != null) {
					log.debug("adding skip element");
					pipelineBuilder.add(new SkipElement());
				}

				if (builder.timestamps != null) {
					log.debug("using timestamp source {}", builder.timestamps);
					// Placed after the skip element and before the every-nth and predicate
					// filters. The frame it returns after each seek is therefore still subject to
					// those filters.
					pipelineBuilder.add(new FrameExtractorTimestampSelector(this, builder, timebase, videoStream, containerNode));
				}

				// EveryNthFramePredicate passes the first frame and then every nth. For n = 3 its
				// countdown runs 0, 2, 1, 0, so frames 0, 3 and 6 pass.
				if (everyNthFrame > 1) {
					pipelineBuilder.add(
							wrapPredicate(
									new EveryNthFramePredicate(this)
							)
					);
				}

				// Ends the stream with EOS at the first frame past the out point. A null or zero
				// out point means the stream runs to the end.
				if (outPoint != null && outPoint.isGreaterThan(MediaValue.ZERO)) {
					pipelineBuilder.add(new FrameExtractorEndpointEnforcer(this, container));
				}

				// The caller's predicate comes after the built-in selection, so it only sees
				// frames that already passed the steps above.
				if (framePredicate != null) {
					pipelineBuilder.add(
							wrapPredicate(framePredicate)
					);
				}

				// Crop, LUT and scaler stages are each bound to this stream's id through their
				// stream filter.
				addCrop(videoStream, pipelineBuilder);

				if (lutSource != null) {
					addLut(lutSource, videoStream, pipelineBuilder);
				}
				if (extraLutSource != null) {
					addLut(extraLutSource, videoStream, pipelineBuilder);
				}

				addScaler(videoStream, pipelineBuilder);

				addZoomCrop(videoStream, pipelineBuilder);

				addRotation(pipelineBuilder, videoStream.getRotation());

				addEncoder(videoStream, pipelineBuilder);

				// The collector must be the last stage, since iterator() reads frames from it.
				bufferCollector = new BufferCollector();

				pipelineBuilder.add(bufferCollector);

				log.debug("building pipeline {} for {}", pipelineBuilder, this);
				pipeline = pipelineBuilder.build();

				// The in point is rescaled into the stream time base and offset by the stream
				// start time. For example, 2 s in a 1/90000 time base with a start time of 3600
				// gives 183600. The pipeline is flushed first to the last stage, then the
				// container is asked to seek.
				if (inPoint != null && inPoint.isGreaterThan(MediaValue.ZERO)) {
					MediaValue rescaled = inPoint.rescale(timebase);
					log.debug("rescaling global timestamp to {}, using start time {}", rescaled, videoStream.getStartTime());
					MediaValue seekTime = rescaled.plus(videoStream.getStartTime());
					pipeline.sendEvent(FlushEvent.create(), PropagationOrder.FIRST_TO_LAST);
					log.debug("seeking to inpoint pts {}", seekTime);
					containerNode.seek(seekTime);
				}
			} else if (realSource instanceof ImageSourceNode) {
				ImageSourceNode imageNode = (ImageSourceNode) realSource;
				ImageInfo imageSource = imageNode.getImageInfo();
				// The preview stream is only considered in preview mode. Otherwise the full stream
				// is used straight away.
				VideoStream videoStream = previewMode ? imageSource.getPreviewStream() : null;

				// The target size is computed from the full stream, so it can be compared with the
				// preview stream's size.
				FrameSize previewSize = targetSize(imageSource.getFullStream());

				// Falls back to the full image when there is no preview stream, when no resize is
				// requested, or when the preview is smaller than the target in either dimension.
				// For example, a 1024x768 preview with a 1920x1080 target uses the full stream.
				if (videoStream == null || previewSize == null ||
						previewSize.getWidth() > videoStream.getWidth() ||
						previewSize.getHeight() > videoStream.getHeight()) {
					// preview stream too small, use full size image
					if (videoStream != null) {
						log.debug("Preview stream too small: {}", videoStream);
					}
					videoStream = imageSource.getFullStream();
					log.debug("Using full picture stream: {}", videoStream);
				} else {
					log.debug("Using preview picture stream: {}", videoStream);
				}

				pipelineBuilder.add(realSource);

				// Only the chosen stream (preview or full) is passed on from the image source.
				realSource.streamFilter().set(StreamMatcher.forStream(videoStream.getId()));

				if (this.framePredicate != null) {
					pipelineBuilder.add(
							wrapPredicate(framePredicate)
					);
				}

				addCrop(videoStream, pipelineBuilder);

				if (lutSource != null) {
					addLut(lutSource, videoStream, pipelineBuilder);
				}
				if (extraLutSource != null) {
					addLut(extraLutSource, videoStream, pipelineBuilder);
				}

				addScaler(videoStream, pipelineBuilder);

				addZoomCrop(videoStream, pipelineBuilder);

				// Rotation comes from the full stream's metadata even when the preview stream is
				// decoded.
				addRotation(pipelineBuilder, imageSource.getFullStream().getRotation());

				addEncoder(videoStream, pipelineBuilder);

				bufferCollector = new BufferCollector();

				pipelineBuilder.add(bufferCollector);

				log.debug("building pipeline {} for {}", pipelineBuilder, this);
				pipeline = pipelineBuilder.build();
			} else if (realSource instanceof DecodedStreamSource) {
				// source is already decoded stream
				pipelineBuilder.add(realSource);

				VideoStream stream = ((DecodedStreamSource) realSource).getStream();

				addScaler(stream, pipelineBuilder);
				addZoomCrop(stream, pipelineBuilder);
				addRotation(pipelineBuilder, stream.getRotation());
				addEncoder(stream, pipelineBuilder);

				bufferCollector = new BufferCollector();

				pipelineBuilder.add(bufferCollector);

				log.debug("building pipeline {} for {}", pipelineBuilder, this);
				pipeline = pipelineBuilder.build();
			} else {
				throw new IllegalStateException("Source of unknown type: " + realSource);
			}
		} catch (Exception e) {
			if (realSource != null) {
				if (realSource instanceof LifecycleService) {
					((LifecycleService) realSource).dispose();
				}
			}

			throw e;
		}
	}

	/**
	 * Returns builder.source when no content is set. Video or audio content opens a container
	 * source. Image content opens an ImageIO source whose buffers come from AvBufferAllocator. Any
	 * other digest type throws IllegalStateException.
	 */
	private static SourceNode createSource(FrameExtractorBuilder builder) {
		if (builder.content != null) {
			Digest digest = builder.content.getDigest();
			if (digest.isVideo() || digest.isAudio()) {
				return ContainerSourceFactory.open(builder.content);
			}

			if (digest.isImage()) {
				// Apple ImageIO is chosen only when the useAppleImageIO system property is true,
				// the platform is macOS and the digest is not APPLE_IMAGEIO_EXCLUDED.
				if (Boolean.getBoolean("useAppleImageIO") && Platform.isMac() && !digest.equals(Digest.APPLE_IMAGEIO_EXCLUDED)) {
					// Apple ImageIO is only used when enabled via system property
					AppleImageIOFileSource appleImageIOSource = AppleImageIOFileSource.open(builder.content);
					appleImageIOSource.allocator().set(AvBufferAllocator.getInstance());
					return appleImageIOSource;
				} else {
					ImageIOFileSource imageSource = ImageIOFileSource.open(builder.content);
					imageSource.allocator().set(AvBufferAllocator.getInstance());
					return imageSource;
				}
			} else {
				throw new IllegalStateException("Type " + digest + " not supported");
			}
		} else {
			return builder.source;
		}
	}

	/**
	 * Adds nothing when no encoder is set, so the collector then receives unencoded frames from
	 * the previous stage.
	 */
	private void addEncoder(VideoStream stream, AVPipelineBuilder pipelineBuilder) {
		if (encoder != null) {
			if (encoder instanceof FfmpegEncoder) {
				// ffmpeg
				EncoderNode encoderNode = new EncoderNode();
				EncoderConfig encoderConfig = new EncoderConfig(MediaType.VIDEO, stream.getId());
				encoderConfig.codec().set(encoder);
				encoderConfig.options().get().put("qmin", String.valueOf(qualityLevel));
				encoderConfig.options().get().put("qmax", String.valueOf(qualityLevel));
				log.debug("Adding encoder with config {}", encoderConfig);
				encoderNode.encoderConfig().set(encoderConfig);
				pipelineBuilder.add(encoderNode);
			} else if (encoder == ImageIO.TURBO_JPEG) {
				// jpeg encoder
				JpegEncoder jpegEncoder = new JpegEncoder();
				// The fractional quality is scaled to a 0–100 style integer by truncation.
				jpegEncoder.getJpegQuality().set((int) (jpegQuality * 100.0));
				pipelineBuilder.add(jpegEncoder);
			}
		}
	}

	/**
	 * Adapts any predicate into a pipeline stage that drops non-matching frames. A null predicate
	 * fails immediately.
	 */
	private PipelineStage wrapPredicate(Predicate<Buffer> pPredicate) {
		Preconditions.checkNotNull(pPredicate);
		return new FrameExtractorPredicateElement(this, pPredicate);
	}

	/**
	 * Under AUTOMATIC the stream's own rotation metadata is used. Every other policy supplies its
	 * fixed degrees.
	 */
	private float resolveRotation(VideoStream stream) {
		return RotationPolicy.AUTOMATIC.equals(rotationPolicy) ? stream.getRotation() : rotationPolicy.getDegrees();
	}

	/**
	 * Exact float comparison, so only rotations of exactly 90 or 270 degrees count as quarter
	 * turns.
	 */
	private boolean isQuarterTurn(VideoStream stream) {
		float rotation = resolveRotation(stream);
		return rotation == RotationPolicy.ROTATE_90.getDegrees() ||
				rotation == RotationPolicy.ROTATE_270.getDegrees();
	}

	/**
	 * Scaling happens before rotation in the pipeline, so for a quarter turn the requested box is
	 * swapped into pre-rotation orientation. For example, 1920x1080 with a 90 degree rotation
	 * becomes 1080x1920.
	 */
	private Dimension2 swappedDimensions(VideoStream stream) {
		if (isQuarterTurn(stream)) {
			return new Dimension2(height, width);
		} else {
			return new Dimension2(width, height);
		}
	}

	/**
	 * Returns null, meaning no resize, unless both width and height are positive. Keep-aspect uses
	 * fitInto and zoom uses cover on the possibly swapped box with the stream aspect ratio.
	 * Letterbox throws. Any other strategy uses width x height as given.
	 */
	private FrameSize targetSize(VideoStream stream) {
		FrameSize size = null;

		if (width > 0 && height > 0) {
			if (scalingStrategy == ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO) {
				Dimension2 dim = swappedDimensions(stream).fitInto(stream.getAspectRatio());
				size = FrameSize.of(dim.getWidth(), dim.getHeight());
			} else if (scalingStrategy == ScalingStrategy.BOXFIT_ZOOM) {
				// width & height denote the crop area that results from zooming,
				// swapped for quarter-turn rotations
				Dimension2 dim = swappedDimensions(stream);
				Dimension2 zoomed = Dimension2.of(
						dim.getWidth(),
						dim.getHeight()
				).cover(stream.getAspectRatio());
				size = FrameSize.of(zoomed.getWidth(), zoomed.getHeight());
			} else if (scalingStrategy == ScalingStrategy.BOXFIT_LETTERBOX) {
				//TODO implement letterbox scaler
				throw new UnsupportedOperationException("Scaling strategy " + scalingStrategy + " not yet implemented");
			} else {
				size = FrameSize.of(width, height);
			}
		}

		// Without upscaling, a size that exceeds the stream in either dimension is replaced by the
		// whole stream size. For example, 3840x2160 requested from a 1920x1080 stream yields
		// 1920x1080. Zoom is exempt because its covering size is cropped back afterwards.
		FrameSize streamSize = stream.getSize();

		// without upscaling, never exceed the stream size
		if (size != null && !allowUpscaling &&
				(size.getWidth() > streamSize.getWidth() ||
						size.getHeight() > streamSize.getHeight()) &&
				scalingStrategy != ScalingStrategy.BOXFIT_ZOOM) {
			size = streamSize;
		}

		return size;
	}

	/**
	 * Applies the stream's crop rectangle metadata, truncating its coordinates to int. It returns
	 * false and adds nothing when the stream carries no crop rectangle.
	 */
	private boolean addCrop(VideoStream stream, AVPipelineBuilder pipelineBuilder) {
		CropRect cropRect = stream.getCropRect();
		if (cropRect == null) {
			return false;
		}

		pipelineBuilder.add(
				FilterFactory.crop(
						(int) cropRect.getWidth(),
						(int) cropRect.getHeight(),
						(int) cropRect.getX(),
						(int) cropRect.getY()
				)
		).streamFilter().set(StreamMatcher.forStream(stream.getId()));

		return true;
	}

	/**
	 * Derives the output pixel format, color space, color range and size. A FrameReader stage is
	 * added only when at least one of them differs from the stream or a resize is needed.
	 */
	private boolean addScaler(VideoStream stream, AVPipelineBuilder pipelineBuilder) {
		// check if we need to add a frame processor
		PixelFormat outPixelFormat = pixelFormat != null ? pixelFormat : stream.getPixelFormat();
		ColorSpace outColorSpace = stream.getColorSpace();
		ColorRange outputFormat = imageFormat != null ? imageFormat : ColorRange.JPEG;
		FrameSize size = targetSize(stream);

		// With an encoder, the pixel format follows the encoder's color model through
		// resolveColorSpace, and YUV encoders always get SMPTE170M color space.
		if (encoder != null) {
			// try to determine suitable color handling
			ColorModel encoderColorSpace = encoder.getColorModel();
			outPixelFormat = resolveColorSpace(stream, encoderColorSpace);

			if (MediaConstants.COLOR_MODEL_YUV.equals(encoderColorSpace)) {
				outColorSpace = ColorSpace.SMPTE170M;
			}
		}

		if (outPixelFormat == stream.getPixelFormat() &&
				outColorSpace == stream.getColorSpace() &&
				outputFormat == stream.getColorRange() &&
				size == null
				) {
			// no scaling needed
			return false;
		}

		ScalerNode scaler = new FrameReader();
		scaler.pixelFormat().set(outPixelFormat);
		scaler.colorSpace().set(outColorSpace);
		scaler.colorRange().set(outputFormat);

		// With no target size, the scaler only converts format, color space and range, keeping the
		// frame size.
		if (size != null) {
			scaler.width().set(size.getWidth());
			scaler.height().set(size.getHeight());
		}

		log.debug("adding scaler {} {}", outPixelFormat, size);

		pipelineBuilder.add(scaler).streamFilter().set(StreamMatcher.forStream(stream.getId()));

		return true;
	}

	/**
	 * Only for BOXFIT_ZOOM. It cuts the requested box, centered, out of the covering size that
	 * targetSize produced. It is skipped when the stream aspect ratio already equals the box's.
	 */
	private boolean addZoomCrop(VideoStream stream, AVPipelineBuilder pipelineBuilder) {
		if (scalingStrategy != ScalingStrategy.BOXFIT_ZOOM) {
			return false;
		}

		Dimension2 dim = swappedDimensions(stream);
		if (stream.getAspectRatio().equals(AspectRatio.of(dim.getWidth(), dim.getHeight()))) {
			// neither upscaled nor downscaled
			return false;
		}

		FrameSize size = targetSize(stream);

		// For example, a 1000x1000 box and a covering size of 1778x1000 give offsets (1778 − 1000)
		// / 2 = 389 and 0.
		int offsetX = (size.getWidth() - dim.getWidth()) / 2;
		int offsetY = (size.getHeight() - dim.getHeight()) / 2;

		pipelineBuilder.add(
				FilterFactory.crop(
						dim.getWidth(), // width of the area to retain
						dim.getHeight(), // height of the area to retain
						offsetX, // x position of retained area (centered)
						offsetY  // y position of retained area (centered)
				)
		);

		return true;
	}

	/**
	 * An explicit pixelFormat always wins. Otherwise the choice depends on the encoder color
	 * model. RGB gives RGB48BE only for a high-bit-depth source with highBitDepth set, and RGBA
	 * otherwise. YUV keeps YUV420P only for a 4:2:0 source with highBitDepth set, and gives
	 * YUV422P otherwise. Deep RGB gives RGBA only when highBitDepth is set and the source is not
	 * high bit depth, and RGB48BE otherwise. Any other model keeps the stream format.
	 */
	private PixelFormat resolveColorSpace(VideoStream stream, ColorModel encoderColorSpace) {
		if (pixelFormat != null) {
			return pixelFormat;
		}

		if (MediaConstants.COLOR_MODEL_RGB.equals(encoderColorSpace)) {
			return highBitDepth && FrameExtractor.isHighBitDepth(stream.getPixelFormat()) ? PixelFormat.RGB48BE : PixelFormat.RGBA;
		} else if (MediaConstants.COLOR_MODEL_YUV.equals(encoderColorSpace)) {
			return highBitDepth && PixelFormat.YUV420P.equals(stream.getPixelFormat()) ? PixelFormat.YUV420P : PixelFormat.YUV422P;
		} else if (MediaConstants.COLOR_MODEL_RGB_DEEP.equals(encoderColorSpace)) {
			return highBitDepth && !FrameExtractor.isHighBitDepth(stream.getPixelFormat()) ? PixelFormat.RGBA : PixelFormat.RGB48BE;
		} else {
			return stream.getPixelFormat();
		}
	}

	/**
	 * Only these four 10- and 16-bit YUV formats count as high bit depth. Every other format,
	 * including YUV420P, does not.
	 */
	private static boolean isHighBitDepth(PixelFormat format) {
		return Sets.newHashSet(
				PixelFormat.YUV422P10LE,
				PixelFormat.YUV422P16LE,
				PixelFormat.YUV444P10LE,
				PixelFormat.YUV444P16LE
		).contains(format);
	}

	/**
	 * KEEP_ORIENTATION never rotates. AUTOMATIC converts the given stream rotation from degrees to
	 * radians. Other policies supply their own radians. A zero angle adds no stage.
	 */
	private boolean addRotation(AVPipelineBuilder pipelineBuilder, float streamRotation) {
		if (rotationPolicy.equals(RotationPolicy.KEEP_ORIENTATION)) {
			return false;
		}

		double rotation = RotationPolicy.AUTOMATIC.equals(rotationPolicy) ? Math.toRadians(streamRotation) : rotationPolicy.getRadians();

		if (rotation == 0) {
			return false;
		}

		pipelineBuilder.add(FilterFactory.rotate(rotation));

		return true;
	}

	/**
	 * Adds a LUT filter for the given stream. Only existing LUT files are applied.
	 */
	private boolean addLut(@Nonnull FrameProcessor currentLut, @Nonnull VideoStream stream, @Nonnull AVPipelineBuilder pipelineBuilder) {
		Preconditions.checkNotNull(currentLut, "Cannot apply null LUT source.");
		Preconditions.checkNotNull(stream, "Cannot apply LUT to null video stream.");
		Preconditions.checkNotNull(pipelineBuilder, "Cannot apply filter to null builder.");
		// Only LutFile sources are handled. Other FrameProcessor types are skipped with a warning
		// and the method returns false.
		if (!(currentLut instanceof LutFile)) {
			log.warn("Only LUT files are currently supported");
			return false;
		}
		RegularFile lutItem = ((LutFile) currentLut).getItem();
		if (!lutItem.exists()) {
			log.warn("Omitting non-existant LUT at {}", lutItem.getPath());
			return false;
		}
		// The LUT item is cast to LocalItem so that the filter can be given an absolute local
		// path.
		File lut = LocalFiles.toFile((LocalItem) lutItem);
		// The LUT filter runs with threadCount() + 2 threads. For example, 8 processors give 4 + 2
		// = 6.
		pipelineBuilder.addWithThreads(
				FilterFactory.lut(lut.getAbsolutePath(), auxiliaryElement),
				threadCount()+2).streamFilter().set(StreamMatcher.forStream(stream.getId())
		);
		return true;
	}

	private int threadCount() {
		// Half the available processors, but at least one, so a single-core machine still gets 1.
		return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
	}

	@Override
	public void dispose() {
		log.debug("disposing {}", this);

		Disposables.dispose(pipeline);
	}

	@Override
	public Iterator<Buffer> iterator() {
		// Reads frames from the collector that the constructor placed as the last stage.
		return bufferCollector.iterator();
	}
}

/*
 * Turns an opened FFmpeg demuxer context into the library's own container and track descriptions,
 * and converts single packets into sample records. createContainerMetaData picks the container
 * format, runs stream-info probing, then sends each stream through createStreamMetaData to the
 * video, audio, subtitle or data builder and gathers the results. Every per-stream builder begins
 * with createTrackState, which reads index, time base, duration, start and bit rate, and ends with
 * createTrackUri for the track URI. The video path also opens the decoder and decodes the first
 * frame to learn the scan type, the real start time and the colour values. createImageMetaData is
 * a separate path for still-image inputs, and createPacketMetaData works on its own on packets
 * read later.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.DateFormats;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FfmpegContainers;
import de.lanteno.ffmpeg.buffer.BufferView;
import de.lanteno.ffmpeg.jni.Buffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.FFProfile;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVIndexEntry;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.content.IoSource;
import de.lanteno.io.FileSource;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.DataCodec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MuxerFormat;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.SubtitleCodec;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.info.AttachmentTrack;
import de.lanteno.media.av.info.AttachmentTrackInfo;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.ContainerBuilder;
import de.lanteno.media.av.g.builder.DataStreamBuilder;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.MetadataBuilder;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.g.builder.SubtitleStreamBuilder;
import de.lanteno.media.av.info.extension.AudioExtradata;
import de.lanteno.media.av.info.extension.DataBlock;
import de.lanteno.media.av.info.extension.EncoderTag;
import de.lanteno.media.av.info.extension.Mpeg4AudioExtradata;
import de.lanteno.media.av.info.extension.VideoExtradata;
import de.lanteno.media.av.info.extension.WmaExtradata;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-file state apart from its logger, so every extraction call depends only on the
 * context and source it is given. The FFmpeg contexts passed in stay owned by the caller and are
 * never freed here.
 */
class MetadataExtractor
{
	private Logger logger = LoggerFactory.getLogger(MetadataExtractor.class);

	/**
	 * Runs once, when the class is loaded, so FFmpeg's formats and codecs are registered before
	 * any method here looks up a demuxer or decoder.
	 */
	static
	{
		AVFormatLib.av_register_all();
	}

	/**
	 * Reads the codec, frame rate, size, aspect ratio, pixel format, extradata and colour values
	 * from the stream, then decodes packets until one video frame comes out, to fix the start time
	 * and detect interlacing. As a side effect it opens and closes the stream's codec context and
	 * reads packets from fc, so fc's read position is not the same afterwards.
	 */
	private VideoTrack createVideoMetaData(AVFormatContext fc, AVStream stream, FileSource fileSource)
	{
		logger.debug("newVideoStreamMetaData {}", fileSource);

		AVCodecContext codecContext = (AVCodecContext) stream.codec().get();
		Preconditions.checkArgument(codecContext.codec_type() == (AVMediaType.AVMEDIA_TYPE_VIDEO), "invalid stream type, not video");
		FourCC mediaCodecID = codecContext.codec_tag();
		Codec codec = null;
		FfmpegCodec ffmpegCodec = null;
		AVCodecID avCodecID = codecContext.codec_id();
		logger.debug("Video stream codec id {}", avCodecID);
		// A stream whose codec id FFmpeg could not work out is rejected at once. The message
		// includes the container's FourCC, if there is one, to help identify the format.
		if (avCodecID == AVCodecID.AV_CODEC_ID_NONE)
		{
			throw new IllegalArgumentException("unknown codec " + (mediaCodecID != null ? ", fourCC was " + mediaCodecID : ""));
		}
		// ProRes is the only codec id that gets a decoder looked up by name through FfmpegCodec.
		// Every other id uses FFmpeg's default decoder for that id.
		if (avCodecID == AVCodecID.AV_CODEC_ID_PRORES)
		{
			ffmpegCodec = FfmpegCodec.PRORES;
		}
		AVCodec avCodec = ffmpegCodec != null ? AVCodec.find_decoder_by_name(ffmpegCodec.getName()) : AVCodec.find_decoder(avCodecID);
		if (avCodec != null)
		{
			logger.debug("Using video avcodec {} for {}", avCodec.name(), fileSource);
			codec = findMediaCodec(avCodec);
			if (codec == null)
			{
				logger.warn("unknown video codec {} for {}", avCodec.name(), fileSource);
			}
		}
		// codec may still be null here, because the decoder is missing or findMediaCodec does not
		// know its name. Every later step that uses codec must therefore handle null.
		Preconditions.checkState((codec == null) || (codec instanceof VideoCodec), "found non-video codec " + codec);

		long[] frameOffsets = null;
		// Frame offsets are gathered only for a known codec without alpha and a stream that has an
		// index; in every other case frameOffsets stays null.
		if ((codec != null) && !(((VideoCodec)codec).supportsAlpha()) && (stream.index_entries() != null))
		{
			Pointer indexEntries = stream.index_entries();
			List<Long> timestamps = new ArrayList<>();
			for (Pointer indexEntry : (Iterable<Pointer>) indexEntries.asIterable(stream.nb_index_entries()))
			{
				AVIndexEntry entry = (AVIndexEntry) indexEntry.get();
				if (logger.isTraceEnabled())
				{
					logger.trace("entry pos=" + entry.pos() + ", timestamp=" + entry.timestamp() + ", min_distance=" + entry.min_distance());
				}
				// Only index entries whose min_distance is zero add their timestamp, kept in index
				// order and in the stream's time base. For example, entries with min_distance 0,
				// 3, 0 add the first and third timestamps, giving an array of two.
				if (entry.min_distance() == 0)
				{
					timestamps.add(entry.timestamp());
				}
			}
			frameOffsets = new long[timestamps.size()];
			for (int i = 0; i < frameOffsets.length; i++)
			{
				frameOffsets[i] = timestamps.get(i);
			}
		}

		// These are the stream-level tags. The container-level tags are read separately in
		// createContainerMetaData.
		Map<String, String> dictionaryEntries = AVDictionary.toMap(stream.metadata());

		String timecode = dictionaryEntries.get("timecode");
		if (timecode != null)
		{
			logger.debug("timecode from video stream {}", timecode);
		}

		// get rotation
		float rotation = 0;
		String rotate = dictionaryEntries.get("rotate");
		if (!Strings.isNullOrEmpty(rotate))
		{
			// The rotate tag is parsed as a float, so a value such as "90" becomes 90.0. A
			// non-numeric value throws NumberFormatException out of this method.
			rotation = Float.valueOf(rotate);
		}

		// The returned state carries the index, time base, duration, start and bit rate. Its start
		// may be replaced further down by the first decoded frame's timestamp.
		TrackState state = createTrackState(fc, stream);
		// r_frame_rate is the starting guess for the frame rate. It may be halved further down for
		// interlaced content.
		IntRational rFrameRate = stream.r_frame_rate().toRational();
		int ticksPerFrame = codecContext.ticks_per_frame();
		FrameRate guessedFrameRate = FrameRate.of2(rFrameRate.getNumerator(), rFrameRate.getDenominator());

		logger.debug("frame rate:" + guessedFrameRate + ", ticks per frame " + ticksPerFrame);
		boolean isActiveStream = true;
		int width = codecContext.width();
		int height = codecContext.height();
		int codedWidth = codecContext.coded_width();
		int codedHeight = codecContext.coded_height();
		logger.debug("delay: {}, has_b_frames: {}", codecContext.delay(), codecContext.has_b_frames());
		logger.debug("coded dimensions: " + codedWidth + "x" + codedHeight + ", dimensions: " + width + "x" + height);
		AVRational streamSarRational = stream.sample_aspect_ratio();
		AVRational codecCtxSarRational = codecContext.sample_aspect_ratio();
		logger.debug("SAR (stream): " + streamSarRational.num() + " : " + streamSarRational.den());
		logger.debug("SAR (codec ctx): " + codecContext.sample_aspect_ratio().num() + " : " + codecContext.sample_aspect_ratio().den());
		// The stream-level sample aspect ratio wins over the codec-level one, and a zero numerator
		// means "unset" on both. With both unset, square pixels (1:1) are assumed.
		AspectRatio pixelAspectRatio = AspectRatio.of(1, 1);
		if (streamSarRational.num() != 0)
		{
			pixelAspectRatio = AspectRatio.of(streamSarRational.num(), streamSarRational.den());
		}
		else if (codecCtxSarRational.num() != 0)
		{
			pixelAspectRatio = AspectRatio.of(codecCtxSarRational.num(), codecCtxSarRational.den());
		}

		AVPixelFormat avPixFmt = codecContext.pix_fmt();

		// FFmpeg's deprecated full-range pixel formats are mapped to their standard-range
		// equivalents, because the range is carried in colorRange instead. The check makes sure
		// the codec context really says full (JPEG) range before the format is remapped.
		if (avPixFmt.isDeprecatedFullRange())
		{
			Preconditions.checkArgument(codecContext.color_range() == AVColorRange.AVCOL_RANGE_JPEG);
			avPixFmt = avPixFmt.toMPEGRange();
		}

		PixelFormat pixelFormat = avPixFmt.toPixelFormat();

		// The raw extradata is copied into a Java buffer and wrapped in a type that depends on the
		// codec. Further down, that type decides which extension key the wrapper is stored under.
		Object codecSpecifics = null;
		int extradataSize = codecContext.extradata_size();
		Pointer extradata = codecContext.extradata();
		if (extradata != null)
		{
			ByteBuffer extradataBuffer = Buffers.copyFromPointer(extradata, extradataSize);

			// H.264 extradata comes in two layouts. A first byte of 0x01 is the
			// configurationVersion of an avcC record; any other first byte must be an Annex B
			// start code 00 00 00 01, or the method throws.
			if (codec != null && codec.equals(Codec.H264))
			{
				if (extradataBuffer.get(0) != 0x01)
				{//AnnexB
					if (extradataBuffer.get(0) == 0 && extradataBuffer.get(1) == 0 && extradataBuffer.get(2) == 0 && extradataBuffer.get(3) == 1)
					{
						codecSpecifics = new FrameBuffer(this, extradataBuffer, extradataSize);
					}
					else
					{
						throw new IllegalStateException("expected h264 extradata to be in Annex B format");
					}
				}
				else
				{//AVCC
					// In avcC, byte 4 holds the NAL length size. Any value other than 0xff only
					// logs a warning, and the extradata is still used.
					if ((extradataBuffer.get(4) & 0xff) != 0xff)
					{
						logger.warn("avcCData uses 3 byte NAL size");
					}
					codecSpecifics = new PacketBuffer(this, extradataBuffer, extradataSize);
				}
			}
			else if (FourCC.of("mp4v").equals(mediaCodecID))
			{
				// mp4v is recognised by its container FourCC and not by the resolved codec, so it
				// also applies when codec is null.
				codecSpecifics = new SampleBuffer(this, extradataBuffer, extradataSize);
			}
			else
			{
				// Any other extradata is kept as a plain buffer view and is not parsed further.
				logger.debug("found unknown video extradata");
				codecSpecifics = new ViewBuffer(this, extradataBuffer, extradataSize);
			}
		}
		EncoderTag encoderTag = null;

		String encoder = dictionaryEntries.get("encoder");
		if (!Strings.isNullOrEmpty(encoder))
		{
			encoderTag = EncoderTag.fromName(encoder);
		}

		ScanType scanType = ScanType.PROGRESSIVE;
		logger.debug("decoding frames to gather additional metadata");
		AVFrame frame = null;
		boolean codecOpened = false;
		H264Profile profile = null;
		H264Level level = null;

		// Profile and level are read only for H.264, from the codec context's raw profile and
		// level numbers.
		if (Codec.H264.equals(codec))
		{
			profile = (H264Profile) FFProfile.fromValue(codecContext.profile()).toProfile();
			level = H264Level.fromValue(codecContext.level());
		}
		ColorPrimaries colorPrimaries;
		ColorSpace colorTrc;
		ColorMatrix colorSpace;
		ColorRange3 colorRange;
		try
		{
			((AVCodecContext) stream.codec().get()).thread_count(1);
			((AVCodecContext) stream.codec().get()).open(avCodec, null);
			// Set only after open has returned, so the finally block never calls close on a
			// context that failed to open.
			codecOpened = true;
			frame = AVFrame.alloc();
			// One packet object is reused for every read. After each read it is freed with
			// free_packet so its payload does not pile up.
			AVPacket packet = AVPacket.alloc().gc();
			int frameNumber = 0;
			int numFramesToCheck = 1;
			int packetNumber = 0;
			int packetNumberOfStream = 0;
			// The loop stops at the first of these limits: one decoded frame, 10,000,000 bytes
			// read in total, 1000 packets read in total, or 10 packets of this stream. With a
			// stream that never produces a frame, the loop therefore ends after at most 10 of its
			// packets.
			int packetNumberThreshold = 10000000;
			int numPacketsToCheck = 1000;
			int maxNumPacketsOfStream = 10;
			int packetSizeCumulative = 0;
			while (frameNumber < numFramesToCheck &&
					packetSizeCumulative < packetNumberThreshold &&
					packetNumber < numPacketsToCheck &&
					packetNumberOfStream < maxNumPacketsOfStream)
			{
				// packetNumber is incremented inside this trace call's argument. The increment
				// runs even when trace logging is off, and it is the only place the 1000-packet
				// limit is counted.
				logger.trace("reading packet #{}, size = {}", packetNumber++, extradataSize);
				try
				{
					// Packets from every stream are read in file order. A read failure is wrapped
					// in a RuntimeException that names the frame number and the source.
					fc.peekFrame(packet);
				}
				catch (FFmpegException e)
				{
					throw new RuntimeException(String.format("Error peeking frame %d for input %s", frameNumber, fileSource), e);
				}
				// Bytes of other streams' packets count toward the byte limit as well, so a file
				// with many large audio packets can end probing before any video packet is seen.
				packetSizeCumulative += packet.size();

				// Packets of other streams are freed and skipped. They use up the byte and
				// total-packet limits but not the per-stream limit.
				if (packet.stream_index() != stream.index())//make sure it's the stream to look at
				{
					packet.free_packet();
					continue;
				}
				logger.trace("video packet: {}, probed bytes so far {}", packetNumber - 1, packetSizeCumulative);
				packetNumberOfStream++;
				try
				{
					// decode_video2 returns true only when a whole frame is ready. A decoder with
					// delay can take several packets before it returns true.
					boolean frameWasFinished = codecContext.decode_video2(frame, packet);
					packet.free_packet();
					if (frameWasFinished)
					{
						logger.debug("probing frame: " + frameNumber);

						// Only the first decoded frame is checked for timing. Its best-effort
						// timestamp replaces the stream start time when the two differ, and the
						// new start is kept in the stream's time base.
						if (frameNumber == 0)
						{
							long bestEffortTs = frame.best_effort_timestamp();
							logger.debug("pts of first frame: " + frame.pts());
							logger.debug("packet pts of first frame: " + frame.pkt_pts());
							logger.debug("bestEffortTimestamp of first frame: " + bestEffortTs);
							// A frame without a usable timestamp leaves the start time as
							// createTrackState set it.
							if (bestEffortTs != AVUtilLib.noPtsValue)
							{
								if (bestEffortTs != state.start.ticks)
								{
									logger.warn("correcting video stream start time from " + state.start + " to " + bestEffortTs + " for " + fileSource);
									state.start = Timestamp2.ofTicksIn(bestEffortTs, state.type);
								}
							}
						}

						// Scan type comes from the decoded frame's flags alone. A stream that
						// never yields a frame stays PROGRESSIVE.
						if (frame.interlaced_frame() > 0)
						{
							scanType = frame.top_field_first() == 0 ? ScanType.INTERLACED_BOTTOM_FIELD_FIRST : ScanType.INTERLACED_TOP_FIELD_FIRST;
						}
						frameNumber++;
					}
				}
				catch (FFmpegException e)
				{
					throw new RuntimeException(String.format("Error decoding frame %d for input %s", frameNumber, fileSource), e);
				}
			}

			logger.trace("Probing stopped after {} bytes, {} packets ({} video)", packetSizeCumulative, packetNumber, packetNumberOfStream);
			// No frame decoded is not an error. The metadata is still built, with PROGRESSIVE scan
			// type and the start time taken from the stream.
			if (frameNumber == 0)
			{
				logger.warn("No frame found, after probing {} bytes, {} packets ({} video). Interlaced info not reliable.", packetSizeCumulative, packetNumber, packetNumberOfStream);
			}

			logger.debug("interlaced: {}", scanType);
			logger.trace("checking for interlaced content done");
			logger.debug("colorspace: {}", codecContext.colorspace());
			logger.debug("color primaries: {}", codecContext.color_primaries());
			logger.debug("color transfer characteristics: {}", codecContext.color_trc());

			// The colour values are read after decoding because the decoder can fill them in from
			// the bitstream while the context is open. They are converted to the library's own
			// enums before the context is closed.
			colorPrimaries = codecContext.color_primaries().toColorPrimaries();
			colorTrc = codecContext.color_trc().toTransferCharacteristic();
			colorSpace = codecContext.colorspace().toColorMatrix();
			colorRange = codecContext.color_range().toColorRange();
		}
		finally
		{
			// Runs on both normal exit and an exception, so the frame is freed and the codec
			// closed even when decoding throws.
			if (frame != null)
			{
				frame.free();
			}
			// Closing makes the codec context usable again by a later open, for example when the
			// same stream is extracted again.
			if (codecOpened)
			{
				codecContext.close();
			}
		}

		// For non-progressive content at or above FrameRate.MIN_INTERLACED_RATE, the denominator
		// is doubled. For example, 50/1 becomes 50/2. Progressive content, and rates below that
		// minimum, keep r_frame_rate unchanged.
		if (scanType != ScanType.PROGRESSIVE && guessedFrameRate.doubleValue() >= FrameRate.MIN_INTERLACED_RATE.doubleValue())
		{
			FrameRate doubledRate = FrameRate.of2(guessedFrameRate.getNumerator(), guessedFrameRate.getDenominator() * 2);
			logger.debug("correcting interlaced frame rate " + guessedFrameRate + " to " + doubledRate);
			guessedFrameRate = doubledRate;
		}

		// The builder takes the values gathered above. The extension entries are keyed by class,
		// so each key holds at most one value.
		FrameContextBuilder metadataBuilder = new FrameContextBuilder();
		metadataBuilder.setCodec(codec);
		if (profile != null)
		{
			metadataBuilder.putExtension(H264Profile.class, profile);
		}
		if (level != null)
		{
			metadataBuilder.putExtension(H264Level.class, level);
		}
		metadataBuilder.setIndex(stream.index());
		metadataBuilder.setFourCC(mediaCodecID);
		metadataBuilder.setTimeBase(state.type);
		metadataBuilder.setBitRate(state.timestamp);
		metadataBuilder.setDuration(state.end);
		metadataBuilder.setStartTime(state.start);
		metadataBuilder.setFrameRate(guessedFrameRate);
		metadataBuilder.setEnabled(isActiveStream);
		metadataBuilder.setWidth(width).setHeight(height);
		metadataBuilder.setRotation(rotation);
		metadataBuilder.setAspectRatio(pixelAspectRatio);
		metadataBuilder.setPixelFormat(pixelFormat);
		metadataBuilder.setScanType(scanType);
		metadataBuilder.setFrameOffsets(frameOffsets);
		// The wrapper is stored under the first of DataBlock, VideoExtradata or
		// Mpeg4AudioExtradata that it implements. Anything else is stored under BufferView, so it
		// must implement that type or the cast throws.
		if (codecSpecifics != null)
		{
			if (codecSpecifics instanceof DataBlock)
			{
				metadataBuilder.putExtension(DataBlock.class, (DataBlock)codecSpecifics);
			}
			else if (codecSpecifics instanceof VideoExtradata)
			{
				metadataBuilder.putExtension(VideoExtradata.class, (VideoExtradata)codecSpecifics);
			}
			else if (codecSpecifics instanceof Mpeg4AudioExtradata)
			{
				metadataBuilder.putExtension(Mpeg4AudioExtradata.class, (Mpeg4AudioExtradata)codecSpecifics);
			}
			else
			{
				metadataBuilder.putExtension(BufferView.class, (BufferView)codecSpecifics);
			}
		}
		if (encoderTag != null)
		{
			metadataBuilder.putExtension(EncoderTag.class, encoderTag);
		}

		metadataBuilder.setColorPrimaries(colorPrimaries);
		metadataBuilder.setTransferCharacteristic(colorTrc);
		metadataBuilder.setColorMatrix(colorSpace);
		metadataBuilder.setColorRange(colorRange);

		metadataBuilder.setUri(createTrackUri(fileSource, state));

		return metadataBuilder.build();
	}

	/**
	 * The same lookup as findMediaCodec, except that an unknown codec throws IllegalStateException
	 * instead of returning null.
	 */
	private Codec findRequiredCodec(AVCodec codec)
	{
		Codec ret = findMediaCodec(codec);
		if (ret == null)
		{
			throw new IllegalStateException("unsupported codec " + codec.name());
		}
		return ret;
	}

	/**
	 * Maps a decoder to the library's Codec through the decoder's name. Returns null, with a
	 * warning, when FfmpegCodec has no entry for that name.
	 */
	private Codec findMediaCodec(AVCodec codec)
	{
		FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(codec.name());
		if (ffmpegCodec == null)
		{
			logger.warn("unknown avcodec " + codec.name());
			return null;
		}
		return ffmpegCodec.getSpecification();
	}

	/**
	 * Builds the audio track from the codec context and a TrackState already made from the same
	 * stream. Unlike the video path it never opens the codec or reads packets.
	 */
	private AudioTrack createAudioMetaData(AVCodecContext codecContext, TrackState state, FileSource fileSource)
	{
		Preconditions.checkArgument(codecContext.codec_type() == (AVMediaType.AVMEDIA_TYPE_AUDIO), "invalid stream type, not audio");

		FourCC mediaCodecID = codecContext.codec_tag();

		Codec codec = null;
		// Unlike the video path, there is no early rejection of AV_CODEC_ID_NONE. A missing
		// decoder leaves codec null, and the track is still built.
		AVCodec avCodec = AVCodec.find_decoder(codecContext.codec_id());
		if (avCodec != null)
		{
			logger.debug("Using audio avcodec {} for {}", avCodec.name(), fileSource);
			codec = findMediaCodec(avCodec);
			if (codec == null)
			{
				logger.warn("unknown audio codec {} for {}", avCodec.name(), fileSource);
			}
		}
		Preconditions.checkState((codec == null) || (codec instanceof AudioCodec), "found non-audio codec " + codec);
		int sampleRate = codecContext.sample_rate();
		codecContext.delay();
		SampleFormat sampleFormat = codecContext.sample_fmt().toSampleFormat();
		int frameSize = codecContext.frame_size();
		int numChannels = codecContext.channels();
		// The channel layout comes from the layout bit mask first. Only when that gives no layout
		// is the channel count used, and a count with no known layout fails with the stream index
		// in the message.
		ChannelLayout channelLayout = ChannelLayout.fromMask(codecContext.channel_layout());
		if (null == channelLayout)
		{
			logger.debug("no channel layout specified. Falling back on num channels");
			channelLayout = ChannelLayout.fromId(numChannels);
			Preconditions.checkState(channelLayout != null, "Could not determine channel layout for stream #%s, num channels = %s", state.flags, numChannels);
		}

		AudioStreamBuilder metadataBuilder = new AudioStreamBuilder();
		Object codecSpecifics = null;
		// The order of these checks matters. An mp4a FourCC is tested before the resolved codec,
		// so AAC inside MP4 gets Mpeg4AudioExtradata, and only AAC without that FourCC gets
		// AudioExtradata.
		if (FourCC.of("mp4a").equals(mediaCodecID))
		{
			int extradataSize = codecContext.extradata_size();
			Pointer extradata = codecContext.extradata();
			if (extradata != null)
			{
				ByteBuffer extradataBuffer = Buffers.copyFromPointer(extradata, extradataSize);
				codecSpecifics = new ChunkBuffer(this, extradataBuffer, extradataSize);
				metadataBuilder.putExtension(Mpeg4AudioExtradata.class, (ChunkBuffer)codecSpecifics);
			}
		}
		else if (codec != null && codec.equals(Codec.AAC))
		{
			// When AAC has no extradata pointer, no extension is added.
			int extradataSize = codecContext.extradata_size();
			Pointer extradata = codecContext.extradata();

			if (extradata != null)
			{
				ByteBuffer extradataBuffer = Buffers.copyFromPointer(extradata, extradataSize);
				codecSpecifics = new ReadBuffer(this, extradataBuffer, extradataSize);
				metadataBuilder.putExtension(AudioExtradata.class, (ReadBuffer)codecSpecifics);
			}
		}
		else if (codec != null && (codec.equals(Codec.WMA2) || codec.equals(Codec.WMA_PRO) || codec.equals(Codec.WMA_LOSSLESS)))
		{
			// The WMA family always gets a WmaExtradata, built from the extradata bytes together
			// with block_align and bit_rate.
			WmaExtradata wmaExtradata = createAudioExtradata(codecContext);
			metadataBuilder.putExtension(WmaExtradata.class, wmaExtradata);
		}
		else
		{
			// For any other audio codec, extradata is kept as a raw BufferView only when there is
			// some.
			if (codecContext.extradata() != null)
			{
				logger.debug("found unknown audio extradata");
				int extradataSize = codecContext.extradata_size();
				ByteBuffer extradataBuffer = Buffers.copyFromPointer(codecContext.extradata(), extradataSize);
				codecSpecifics = new WriteBuffer(this, extradataBuffer, extradataSize);
				metadataBuilder.putExtension(BufferView.class, (BufferView)codecSpecifics);
			}
		}

		metadataBuilder.setCodec(codec);
		// state.flags holds the stream index, as set in createTrackState.
		metadataBuilder.setIndex(state.flags);
		metadataBuilder.setFourCC(mediaCodecID);
		metadataBuilder.setTimeBase(state.type);
		metadataBuilder.setBitRate(state.timestamp);
		metadataBuilder.setDuration(state.end);
		metadataBuilder.setStartTime(state.start);

		metadataBuilder.setSampleRate(sampleRate);
		metadataBuilder.setSampleFormat(sampleFormat);

		metadataBuilder.setChannelLayout(channelLayout);
		metadataBuilder.setFrameSize(frameSize);
		metadataBuilder.setUri(createTrackUri(fileSource, state));

		return metadataBuilder.build();
	}

	/**
	 * Packs the extradata bytes, their size, the block alignment and the codec bit rate into one
	 * WMA extradata object. Static, because it needs nothing but the codec context.
	 */
	private static WmaExtradata createAudioExtradata(AVCodecContext codecContext)
	{
		int extradataSize = codecContext.extradata_size();
		ByteBuffer extradataBuffer = Buffers.copyFromPointer(codecContext.extradata(), extradataSize);
		int blockAlign = codecContext.block_align();
		int bitRate = codecContext.bit_rate();
		return new PlaneBuffer(extradataSize, extradataBuffer, blockAlign, bitRate);
	}

	/**
	 * Builds the TrackState first and hands it to createAudioMetaData, which works on the codec
	 * context and state alone.
	 */
	private AudioTrack createAudioStreamMetaData(AVFormatContext fc, AVStream stream, FileSource fileSource)
	{
		return createAudioMetaData((AVCodecContext) stream.codec().get(), createTrackState(fc, stream), fileSource);
	}

	/**
	 * Data streams get only the common track fields. The codec is looked up only when FFmpeg gave
	 * a codec id, and an unknown decoder leaves it null.
	 */
	private AttachmentTrack createDataMetaData(AVFormatContext fc, AVStream stream, FileSource fileSource)
	{
		AVCodecContext codecContext = (AVCodecContext) stream.codec().get();
		Preconditions.checkArgument(codecContext.codec_type() == (AVMediaType.AVMEDIA_TYPE_DATA), "invalid stream type, not data");
		FourCC mediaCodecID = codecContext.codec_tag();
		Codec codec = null;
		if (codecContext.codec_id() != AVCodecID.AV_CODEC_ID_NONE)
		{
			AVCodec avCodec = AVCodec.find_decoder(codecContext.codec_id());
			if (avCodec != null)
			{
				codec = findMediaCodec(avCodec);
			}
			Preconditions.checkState((codec == null) || (codec instanceof DataCodec), "found non-data codec " + codec);
		}
		// Read early because tmcd tracks use the codec context's time base, not the stream's.
		IntRational timeBaseSource = codecContext.time_base().toRational();

		TrackState state = createTrackState(fc, stream);

		DataStreamBuilder metadataBuilder = new DataStreamBuilder();
		metadataBuilder.setCodec(codec);
		metadataBuilder.setIndex(state.flags);
		metadataBuilder.setFourCC(mediaCodecID);
		// For a tmcd track the time base comes from the codec context. Every other data stream
		// uses the stream time base held in state.type.
		if (FourCC.of("tmcd").equals(mediaCodecID))
		{
			metadataBuilder.setTimeBase(TimeBase.of(timeBaseSource));
		}
		else
		{
			metadataBuilder.setTimeBase(state.type);
		}
		metadataBuilder.setBitRate(state.timestamp);
		metadataBuilder.setDuration(state.end);
		metadataBuilder.setStartTime(state.start);
		metadataBuilder.setUri(createTrackUri(fileSource, state));

		return metadataBuilder.build();
	}

	/**
	 * Dispatches on the codec context's media type. Any other type, such as attachment, throws, so
	 * one such stream makes the whole container extraction fail.
	 */
	private MediaTrack createStreamMetaData(AVFormatContext fc, AVStream stream, FileSource fileSource)
	{
		AVCodecContext codecContext = (AVCodecContext) stream.codec().get();

		switch (codecContext.codec_type())
		{
			case AVMEDIA_TYPE_VIDEO:
				return createVideoMetaData(fc, stream, fileSource);
			case AVMEDIA_TYPE_AUDIO:
				return createAudioStreamMetaData(fc, stream, fileSource);
			case AVMEDIA_TYPE_SUBTITLE:
				return createSubtitleMetaData(fc, stream, fileSource);
			case AVMEDIA_TYPE_DATA:
				return createDataMetaData(fc, stream, fileSource);
			default:
				throw new IllegalStateException("Stream type " + codecContext.codec_type() + " not implemented");
		}
	}

	/**
	 * Builds a subtitle track with the common fields only. An unset codec id or a missing decoder
	 * leaves the codec null.
	 */
	private AttachmentTrackInfo createSubtitleMetaData(AVFormatContext fc, AVStream stream, FileSource fileSource)
	{
		AVCodecContext codecContext = (AVCodecContext) stream.codec().get();
		Preconditions.checkArgument(codecContext.codec_type() == (AVMediaType.AVMEDIA_TYPE_SUBTITLE), "invalid stream type, not subtitle");

		FourCC mediaCodecID = codecContext.codec_tag();

		Codec codec = null;
		AVCodecID avCodecID = codecContext.codec_id();
		logger.debug("Subtitle stream codec id {}", avCodecID);
		if (avCodecID != AVCodecID.AV_CODEC_ID_NONE)
		{
			AVCodec avCodec = AVCodec.find_decoder(codecContext.codec_id());
			if (avCodec != null)
			{
				codec = findMediaCodec(avCodec);
				Preconditions.checkState((codec == null) || (codec instanceof SubtitleCodec), "found non-subtitle codec " + codec);
			}
		}

		TrackState state = createTrackState(fc, stream);

		SubtitleStreamBuilder metadataBuilder = new SubtitleStreamBuilder();
		metadataBuilder.setCodec(codec);
		metadataBuilder.setIndex(state.flags);
		metadataBuilder.setFourCC(mediaCodecID);
		metadataBuilder.setTimeBase(state.type);
		metadataBuilder.setBitRate(state.timestamp);
		metadataBuilder.setDuration(state.end);
		metadataBuilder.setStartTime(state.start);
		metadataBuilder.setUri(createTrackUri(fileSource, state));

		return metadataBuilder.build();
	}

	/**
	 * Gives each track a URI made from the source and the stream index. An IoSource's own URI is
	 * used as the base; any other source gets a data URI built from its class name and identity
	 * hash.
	 */
	private URI createTrackUri(FileSource fileSource, TrackState state)
	{
		if (fileSource instanceof IoSource)
		{
			IoSource fileHandle = (IoSource) fileSource;
			URI baseUri = fileHandle.toUri();
			try
			{
				// The base URI is extended with a track fragment. For example, a source at
				// file:/media/a.mov with stream index 2 gives file:/media/a.mov#track=2.
				return new URI(baseUri + "#track=" + state.flags);
			}
			catch (URISyntaxException e)
			{
				throw new IllegalStateException(e);
			}
		}
		else
		{
			try
			{
				// This URI is unique only for as long as the source object lives, because it
				// relies on the class name and hashCode.
				return new URI("data:text/plain;charset=utf-8," + fileSource.getClass().getName() + "@" + Integer.toHexString(fileSource.hashCode()) + "#track=" + state.flags);
			}
			catch (URISyntaxException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The input context must already be open. This method runs find_stream_info on it, and through
	 * the video path it also reads packets, before building the container description with all its
	 * tracks.
	 */
	MediaContainer createContainerMetaData(AVFormatContext fc, FileSource fileSource)
	{
		String filename = fc.filename();
		logger.debug("extracting metadata for " + fileSource);
		Stopwatch stopwatch = Stopwatch.createStarted();

		AVInputFormat iformat = (AVInputFormat) fc.iformat().get();
		// The demuxer name must be known to FfmpegContainers; otherwise extraction stops before
		// any stream is probed.
		MuxerFormat muxer = FfmpegContainers.findByName(iformat.name());
		Preconditions.checkState(muxer != null, "demuxer " + iformat.name() + " not known");
		Set<ContainerFormat> possibleFormats = muxer.getContainerFormats();
		Map<String, String> dictionaryEntries = AVDictionary.toMap(fc.metadata());
		String timecode = dictionaryEntries.get("timecode");
		if (timecode != null)
		{
			logger.debug("timecode from container {}", timecode);
		}
		ContainerFormat format = null;

		// Format choice, in order: a demuxer with a single format uses it; MOV/MP4 is chosen by
		// brand tags; MPEG-TS is always M2TS; any other demuxer matches the lowercased file
		// extension against each candidate's extensions.
		if (possibleFormats.size() == 1)
		{
			format = possibleFormats.iterator().next();
		}
		else if (FfmpegContainers.MOV_MP4 == muxer)
		{
			// major_brand and compatible_brands come from the container tags and may be null.
			// Telling MOV from MP4 is left to ContainerFormat.fromBrand.
			format = ContainerFormat.fromBrand(dictionaryEntries.get("major_brand"), dictionaryEntries.get("compatible_brands"));
		}
		else if (FfmpegContainers.MPEGTS == muxer)
		{
			format = ContainerFormat.M2TS;
		}
		else
		{
			// An extension that matches no candidate leaves format null, which leads to the
			// exception below.
			String container = FileUtils.getExtension(filename);
			if (container != null)
			{
				container = container.toLowerCase();
				for (ContainerFormat candidate : possibleFormats)
				{
					if (candidate.getExtensions().contains(container))
					{
						format = candidate;
						break;
					}
				}
			}
			else
			{
				// With no file extension, the first candidate in the set's iteration order is
				// taken, and a warning is logged.
				format = possibleFormats.iterator().next();
				logger.warn("Could not detect format reliably. Assuming {}", format);
			}
		}
		// Reached with null when brand matching or extension matching found nothing.
		if (format == null)
		{
			throw new IllegalStateException("could not determine container format for demuxer " + muxer + ", options: " + muxer.getContainerFormats());
		}
		Stopwatch findStreamInfoWatch = Stopwatch.createStarted();
		// Stream probing runs only after the format is settled, so an unknown format fails without
		// the cost of probing.
		fc.find_stream_info(null);
		logger.debug("avformat_find_stream_info took {}", findStreamInfoWatch);

		// A missing start becomes zero, but a missing duration stays null. A missing bit rate
		// becomes -1.
		Timestamp2 start = fc.start_time() != AVUtilLib.noPtsValue
				? Timestamp2.ofTicks(fc.start_time())
				: Timestamp2.ZERO;
		Timestamp2 duration = fc.duration() != AVUtilLib.noPtsValue
				? Timestamp2.ofTicks(fc.duration())
				: null;
		// The container's bit rate is compared with the no-PTS sentinel, not with zero.
		long bitrate = fc.bit_rate() != AVUtilLib.noPtsValue
				? fc.bit_rate()
				: -1;
		long creationTime = parseCreationTime(dictionaryEntries);

		List<MediaTrack> tracks = new ArrayList<>(fc.nb_streams());
		VideoTrack pictureStream = null;
		AttachmentTrack timecodeTrack = null;
		// Tracks are added in stream order, so each track's position in the list matches its
		// stream index. The first video track and the first tmcd data track are remembered for the
		// timecode step.
		for (PPointer streamPointer : fc.streams().asIterable(fc.nb_streams()))
		{
			AVStream stream = (AVStream) streamPointer.getPointer().get();
			MediaTrack track = createStreamMetaData(fc, stream, fileSource);
			tracks.add(track);
			if ((pictureStream == null) && (track instanceof VideoTrack))
			{
				pictureStream = (VideoTrack)track;
			}
			// A tmcd track is recognised by its FourCC, which the data builder stored as the track
			// format.
			if ((timecodeTrack == null) && (track instanceof AttachmentTrack) && FourCC.of("tmcd").equals(track.getFormat()))
			{
				timecodeTrack = (AttachmentTrack)track;
			}
			// The container's timecode tag wins. Otherwise the first stream, in index order, that
			// has a timecode tag supplies it.
			if (timecode == null)
			{
				// fall back on the first stream that carries a timecode tag
				timecode = AVDictionary.toMap(stream.metadata()).get("timecode");
				if (timecode != null)
				{
					logger.debug("timecode {}", timecode);
				}
			}
		}
		MetadataBuilder metadata = new MetadataBuilder();
		if (timecode != null)
		{
			// MOV with a tmcd track builds the timecode from the video track's value when there is
			// a video track, and from the tmcd track's rate only when there is none.
			if (ContainerFormat.MOV.equals(format) && timecodeTrack != null)
			{
				Timecode timecodeDuration;
				if (pictureStream != null)
				{
					// Called with the value returned by pictureStream.getChromaLocation() and the
					// timecode string.
					timecodeDuration = Timecode.of(pictureStream.getChromaLocation(), timecode);
				}
				else
				{
					timecodeDuration = Timecode.of(timecodeTrack.getRate(), timecode);
				}
				logger.debug("timecode from timecode track {} ({})", timecodeDuration.getTimecode(), timecodeDuration.getNumerator() + ", " + timecodeDuration.getDenominator() + " FPS");
				metadata.setTimecode(timecodeDuration);
			}
			else
			{
				// Outside the MOV-with-tmcd case, a timecode needs a video track; without one it
				// is logged and dropped.
				if (pictureStream != null)
				{
					Timecode timecodeDuration = Timecode.of(TimeBase.of(pictureStream.getChromaLocation()), timecode);
					logger.debug("timecode from video stream {} ({})", timecodeDuration.getTimecode(), timecodeDuration.getNumerator() + ", " + timecodeDuration.getDenominator() + " FPS");
					metadata.setTimecode(timecodeDuration);
				}
				else
				{
					logger.warn("ignoring timecode " + timecode + " because there is no video stream to derive the timebase from");
				}
			}
		}

		// An MP3 container whose first track has the MP2 codec is reported as MP2 instead.
		if (ContainerFormat.MP3.equals(format) && tracks.get(0).getCodec().equals(Codec.MP2))
		{
			format = ContainerFormat.MP2;
		}

		metadata.setFormat(format);
		metadata.setBitrate(bitrate);
		metadata.setDuration(duration);
		metadata.setStartTime(start);
		metadata.setCreationTime(creationTime);
		metadata.setTracks(tracks);

		String encoderName = null;
		String encoderVersion = null;
		// The encoder name is read from the encoder tag only for MOV and MP4, and from the three
		// product tags only for MXF. Every other format gets no encoder.
		if (Sets.newHashSet(ContainerFormat.MOV, ContainerFormat.MP4).contains(format))
		{
			encoderName = dictionaryEntries.get("encoder");
		}
		else if (ContainerFormat.MXF.equals(format))
		{
			// company_name and product_name are joined with a space. For example, company "Acme"
			// and product "Cut" give "Acme Cut"; a company alone gives "Acme " with the trailing
			// space. The version comes from product_version alone.
			StringBuilder sb = new StringBuilder();
			String company_name = dictionaryEntries.get("company_name");
			String product_name = dictionaryEntries.get("product_name");
			String product_version = dictionaryEntries.get("product_version");

			if (!Strings.isNullOrEmpty(company_name))
			{
				sb.append(company_name + " ");
			}
			if (!Strings.isNullOrEmpty(product_name))
			{
				sb.append(product_name);
			}
			if (!Strings.isNullOrEmpty(product_version))
			{
				encoderVersion = product_version;
			}
			// When both name tags are empty, the encoder name stays unset even if a version was
			// found.
			if (sb.length() > 0)
			{
				encoderName = sb.toString();
			}
		}

		if (encoderName != null)
		{
			metadata.setEncoder(encoderName);
		}
		if (encoderVersion != null)
		{
			metadata.setEncoderVersion(encoderVersion);
		}
		logger.debug("Building metadata took {}", stopwatch);
		return metadata.build();
	}

	/**
	 * Parses the creation_time tag into epoch milliseconds as UTC. It first tries "yyyy-MM-dd
	 * HH:mm:ss" with " UTC" appended, then the shared standard format, and returns 0 when the tag
	 * is missing or neither parse works.
	 */
	private long parseCreationTime(Map<String, String> dictionaryEntries)
	{
		long creationTime = 0;
		String creationTimeValue = dictionaryEntries.get("creation_time");
		if (creationTimeValue != null)
		{
			logger.debug("read creation_time tag:{}", creationTimeValue);
			// A new SimpleDateFormat is created on each call, so the parser is never shared
			// between calls.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			try
			{
				creationTime = df.parse(creationTimeValue + " UTC").getTime();
			}
			catch (ParseException e)
			{
				// The fallback format's time zone is set to UTC, so values that carry no zone are
				// read as UTC as well.
				DateFormat fallback = DateFormats.standard();
				fallback.setTimeZone(TimeZone.getTimeZone("UTC"));
				try
				{
					creationTime = fallback.parse(creationTimeValue).getTime();
				}
				catch (ParseException ee)
				{
					logger.warn("ignoring invalid creation_time: " + creationTimeValue);
				}
			}
		}
		return creationTime;
	}

	/**
	 * Handles still-image inputs read through the image2 or image2pipe demuxers only. The
	 * container format comes from the source's media subtype, and the first video stream becomes
	 * the only picture track.
	 */
	TrackPair createImageMetaData(AVFormatContext iformatContext, IoSource file)
	{
		AVInputFormat iformat = (AVInputFormat) iformatContext.iformat().get();
		MuxerFormat muxer = FfmpegContainers.findByName(iformat.name());
		Preconditions.checkState(muxer != null, "demuxer " + iformat.name() + " not known");
		// Any demuxer other than image2 or image2pipe is rejected, so video files never reach this
		// path.
		Preconditions.checkState(FfmpegContainers.IMAGE2.equals(muxer) || FfmpegContainers.IMAGE2_PIPE.equals(muxer), "not an image file. Demuxer: " + muxer);

		String filename = iformatContext.filename();

		String ext2;
		try
		{
			// Uses the first subtype of the source's media type as a format key. An IOException
			// while reading the media type is rethrown as IllegalStateException.
			ext2 = file.getMediaType().getSubtypes().iterator().next();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not get content type for " + file, e);
		}

		// A subtype that ContainerFormat does not know fails with the filename in the message.
		ContainerFormat ct = ContainerFormat.fromExtension(ext2);
		Preconditions.checkArgument(ct != null, "no format found for file " + filename);

		iformatContext.find_stream_info(null);

		ContainerBuilder pb = new ContainerBuilder();

		VideoTrack pictureStream = null;
		// Non-video streams are skipped, and the loop stops after the first video stream. With no
		// video stream, the picture stream stays null.
		for (PPointer streamPointer : iformatContext.streams().asIterable(iformatContext.nb_streams()))
		{
			AVStream stream = (AVStream) streamPointer.getPointer().get();
			AVCodecContext codecContext = (AVCodecContext) stream.codec().get();
			// Unlike the container path, a missing decoder or an unknown codec throws here instead
			// of leaving the codec null.
			if (codecContext.codec_type() != AVMediaType.AVMEDIA_TYPE_VIDEO)
			{
				continue;
			}

			AVCodec decoder = AVCodec.find_decoder(codecContext.codec_id());
			if (decoder == null)
			{
				throw new IllegalArgumentException("no decoder found for codec ID " + codecContext.codec_id());
			}
			FfmpegCodec codec = FfmpegCodec.findByName(decoder.name());
			if (codec == null)
			{
				throw new IllegalArgumentException("unknown avcodec " + decoder.name());
			}
			Codec spec = codec.getSpecification();
			// The codec must map to a VideoCodec, or the image is rejected.
			Preconditions.checkState(spec instanceof VideoCodec, "found non-video codec " + spec);

			AspectRatio pixelAspectRatio = codecContext.sample_aspect_ratio().num() != 0
					? AspectRatio.of(codecContext.sample_aspect_ratio().num(), codecContext.sample_aspect_ratio().den())
					: AspectRatio.of(1, 1);

			ColorRange3 colorRange = null;
			AVPixelFormat avPixFmt = codecContext.pix_fmt();
			colorRange = codecContext.color_range().toColorRange();
			// A deprecated full-range pixel format is accepted only when the colour range really
			// is JPEG. It is then remapped to the standard-range format, as in the video path.
			if (avPixFmt.isDeprecatedFullRange())
			{
				if (colorRange != ColorRange3.JPEG)
				{
					throw new IllegalArgumentException("Output stream metadata and pixel format mismatch, stream color range: " + colorRange + " pixel format: " + avPixFmt);
				}
				avPixFmt = avPixFmt.toMPEGRange();
			}

			FrameContextBuilder metadataBuilder = new FrameContextBuilder();
			metadataBuilder.setWidth(codecContext.width());
			metadataBuilder.setHeight(codecContext.height());
			metadataBuilder.setCodec(spec);
			metadataBuilder.setAspectRatio(pixelAspectRatio);
			metadataBuilder.setPixelFormat(avPixFmt.toPixelFormat());
			metadataBuilder.setColorRange(colorRange);
			// Still images have no real timing, so FrameRate.DEFAULT is used and the time base is
			// derived from it.
			FrameRate defaultRate = FrameRate.DEFAULT;
			metadataBuilder.setFrameRate(defaultRate);
			metadataBuilder.setTimeBase(TimeBase.of(defaultRate));
			metadataBuilder.setAspectRatio(AspectRatio.of(1, 1));
			metadataBuilder.setUri(createTrackUri(file, createTrackState(iformatContext, stream)));

			pictureStream = metadataBuilder.build();
			// Only the first video stream is used.
			break;
		}

		pb.setFormat(ct);
		pb.setPictureStream(pictureStream);

		return pb.build();
	}

	/**
	 * Converts a demuxed packet into a Sample whose pts, dts and duration are in the given clock.
	 * The clock must be the time base of the packet's stream for the values to be right.
	 */
	Sample createPacketMetaData(AVPacket srcPkt, TimeBase clock)
	{
		long packetPts = srcPkt.pts();
		long packetDts = srcPkt.dts();
		// Holds the packet duration. A duration of zero or below is treated as unknown, and no
		// duration is set.
		int size = srcPkt.duration();

		PacketBuilder builder = new PacketBuilder();
		if (packetPts != AVUtilLib.noPtsValue)
		{
			builder.setPts(Timestamp2.ofTicksIn(packetPts, clock));
		}
		if (packetDts != AVUtilLib.noPtsValue)
		{
			builder.setDts(Timestamp2.ofTicksIn(packetDts, clock));
		}
		if (size > 0)
		{
			builder.setDuration(Timestamp2.ofTicksIn(size, clock));
		}
		// The byte position is copied as it is, including FFmpeg's -1 when the position is
		// unknown.
		builder.setOffset(srcPkt.pos());
		// A packet is marked as a keyframe only when the AV_PKT_FLAG_KEY bit is set in its flags.
		builder.setKeyFrame((srcPkt.flags() & AVPacket.AV_PKT_FLAG_KEY) != 0);

		return builder.build();
	}

	/**
	 * Collects the values every track type needs into a TrackState: flags holds the stream index,
	 * type the stream time base, end the duration, start the start time, and timestamp the codec
	 * bit rate. Static and read-only on both inputs.
	 */
	private static TrackState createTrackState(AVFormatContext fc, AVStream stream)
	{
		TrackState state = new TrackState();
		// The stream index later becomes the track index and the track URI fragment.
		state.flags = stream.index();
		IntRational streamTimebaseRational = stream.time_base().toRational();
		state.type = TimeBase.of(streamTimebaseRational);
		// prefer the stream duration, fall back on the container duration
		if (stream.duration() != AVUtilLib.noPtsValue)
		{
			// The stream duration is already in stream ticks. For example, 90000 ticks in a
			// 1/90000 time base is one second.
			state.end = Timestamp2.ofTicksIn(stream.duration(), state.type);
		}
		else if (fc.duration() != AVUtilLib.noPtsValue)
		{
			// The container duration is in the container's own tick unit, so it is converted into
			// the stream time base. When both durations are missing, end keeps TrackState's
			// default value.
			state.end = Timestamp2.ofTicks(fc.duration()).convert(state.type);
		}
		state.start = stream.start_time() != AVUtilLib.noPtsValue
				? Timestamp2.ofTicksIn(stream.start_time(), state.type)
				: Timestamp2.ZERO;
		AVCodecContext codecContext = (AVCodecContext) stream.codec().get();
		// Only a positive codec bit rate is kept. Zero or a negative value becomes -1, meaning
		// unknown.
		state.timestamp = codecContext.bit_rate() > 0
				? codecContext.bit_rate()
				: -1;
		return state;
	}
}

/*
 * Builds the container description of an opened clip from its metadata: format, duration, overall
 * bit rate, capture time, camera label, start timecode, and every metadata item as an extension.
 * It then creates the track list: a video track at index 0 and, only when the clip has audio
 * blocks, a 32-bit PCM audio track at index 1. The video track's bit rate is the whole-file rate
 * minus the audio rate. The video track also carries the Clip itself as an extension for later
 * decoding. Each track gets the file URI with a track fragment.
 */
package de.lanteno.red.decode;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.builder.ContainerBuilder.ContainerImpl;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.red.AudioBlockInfo;
import de.lanteno.red.Clip;
import de.lanteno.red.MetadataType;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClipSourceInfo extends ContainerImpl {

	private static final Logger log = LoggerFactory.getLogger(ClipSourceInfo.class);
	private final File file;

	ClipSourceInfo(File file, Clip clip) {
		this.file = file;

		// NRAW is chosen when the "redcode" item equals "n-raw" ignoring case; anything else,
		// including a missing item, gives REDCODE.
		format = "n-raw".equalsIgnoreCase(clip.metadataItemAsString("redcode")) ? ContainerFormat.NRAW : ContainerFormat.REDCODE;

		/* Load duration */
		int numerator = clip.metadataItemAsInt("framerate_numerator");
		int denominator = clip.metadataItemAsInt("framerate_denominator");

		FrameRate frameRate = FrameRate.of2(numerator, denominator);

		long frames = clip.videoFrameCount();
		// Duration is held in microseconds: 240 frames at 24 fps give 10 s, or 10,000,000 ticks.
		duration = RationalTime.ofFrameRate(frames, frameRate).convertTo(TimeBase.MICROSECONDS);

		/* Calculate total bitrate */
		long bitsOfAudioAndVideo = 1_000_000L * file.length() * 8L;
		bitRate = bitsOfAudioAndVideo / duration.ticks;
		startTime = RationalTime.ZERO;

		// Stays -1 when either gmt_date or gmt_time is missing or empty.
		acquisitionTimestamp = -1;

		String dateStr = Strings.emptyToNull(clip.metadataItemAsString("gmt_date"));
		String timeStr = Strings.emptyToNull(clip.metadataItemAsString("gmt_time"));

		if (dateStr != null && timeStr != null) {

			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss");
			LocalDateTime dateTime = LocalDateTime.parse(dateStr + " " + timeStr, formatter);
			// The date and time are read as UTC and converted to epoch milliseconds at
			// whole-second precision.
			long millis = ZonedDateTime.ofLocal(dateTime, ZoneId.of("Z"), ZoneOffset.UTC).toEpochSecond() * 1000;

			acquisitionTimestamp = millis;
		}

		label = clip.metadataItemAsString("camera_model");
		description = clip.metadataItemAsString("camera_firmware_version");

		if (description != null) {

			String cfRevision = clip.metadataItemAsString("camera_firmware_revision");
			if (cfRevision != null)
				description = description + " (" + cfRevision + ")";
		}

		// Preference 0 selects the edge timecode; any other value selects the absolute one.
		int userTimecodePref = clip.metadataItemAsInt("user_timecode_preference");
		String tcs;

		if (userTimecodePref == 0)
			tcs = clip.metadataItemAsString("start_edge_timecode");
		else
			tcs = clip.metadataItemAsString("start_absolute_timecode");

		if (tcs != null) {

			try {
				timecode = Timecode.parse(frameRate, tcs);
			}
			catch (Exception e) {
				log.warn("Invalid timecode '{}' in file '{}'", tcs, ObjectLabels.label((Object) file));
			}
		}

		long mds = clip.metadataCount();
		for (long i = 0; i < mds; ++i) {

			String mk = clip.metadataItemKey(i);

			if (mk == null)
				continue;

			MetadataType type = clip.metadataItemTypeAt(i);
			Object val = null;

			// Item types not handled here leave val null and are stored as an empty string, as are
			// null values.
			switch (type) {

				case MetadataTypeInt:
					val = clip.metadataItemIntAt(i);
					break;
				case MetadataTypeFloat:
					val = clip.metadataItemFloatAt(i);
					break;
				case MetadataTypeString:
					val = clip.metadataItemStringAt(i);
					break;
			}

			extensions.put(mk, val != null ? val : "");
		}

		AudioBlockInfo audioBlockInfo = clip.audioBlockInfo();
		List<Picture> audioStreams = new ArrayList<>();
		long audioBitRate = 0L;

		// At most one audio track is built, and only if the clip has audio blocks.
		if (audioBlockInfo.blockCount > 0) {

			Picture e = buildAudioTrack(clip);

			audioBitRate += e.getBitRate();
			audioStreams.add(e);
		}

		List<Track> streams = new ArrayList<>();
		// Video goes first in the list, matching its index 0; audio follows with index 1.
		streams.add(buildVideoTrack(clip, bitRate, audioBitRate, frameRate));
		streams.addAll(audioStreams);

		this.streams = streams;
	}

	private Picture buildAudioTrack(Clip clip) {

		AudioStreamBuilder b = new AudioStreamBuilder();
		b.setCodec(StreamCodec.PCM_32);
		b.setFourCC(FourCC.fromString("in32"));
		int sampleRateInHz = clip.metadataItemAsInt("samplerate");
		b.setTimeBase(TimeBase.of(1L, sampleRateInHz));

		int bitsPerSample = 32;
		long audioChannelCount = clip.audioChannelCount();
		long audioSampleCount = clip.audioSampleCount();

		// Bits per second for 32-bit samples: 48000 Hz with 2 channels gives 3,072,000.
		b.setBitRate(sampleRateInHz * bitsPerSample * audioChannelCount);
		b.setDuration(RationalTime.of(audioSampleCount, TimeBase.of(1L, sampleRateInHz)));
		b.setStartTime(RationalTime.ZERO);

		b.setIndex(1);
		b.setUri(trackUri(file, b.getIndex()));

		b.setSampleRate(sampleRateInHz);
		b.setSampleFormat(SampleFormat.SIGNED_32_BIT);
		b.setChannelLayout(ChannelLayout2.fromChannelCount(Ints.checkedCast(audioChannelCount)));
		b.setFramesPerPacket(1);

		return b.buildAudioStream();
	}

	private VideoTrack buildVideoTrack(Clip clip, long bitRate, long audioBitRate, FrameRate frameRate) {

		VideoStreamBuilder b = new VideoStreamBuilder();
		b.setCodec(format == ContainerFormat.NRAW ?  Codec2.NRAW : Codec2.R3D);
		b.setFourCC(null);
		// The time base is the inverse frame rate, so one tick is one frame. ClipSource and
		// ClipDecoder rely on this when they use the frame index as pts.
		b.setTimeBase(TimeBase.of(frameRate.invert()));
		b.setBitRate(bitRate - audioBitRate);
		b.setDuration(duration);
		b.setStartTime(startTime);
		b.setIndex(0);
		b.setSourceIndex(0);
		b.setUri(trackUri(file, b.getIndex()));

		b.setFrameRate(frameRate);
		b.setFixedFrameRate(true);

		b.setWidth(Ints.checkedCast(clip.width()));
		b.setHeight(Ints.checkedCast(clip.height()));

		// The float ratio is kept to hundredths and truncated, so 1.333 becomes 133/100; a value
		// of 0 falls back to square pixels.
		float aspectRatio = clip.metadataItemAsFloat("pixel_aspect_ratio");
		if (aspectRatio != 0)
			b.setPixelAspectRatio(AspectRatio.of((int)(aspectRatio * 100), 100));
		else
			b.setPixelAspectRatio(AspectRatio.SQUARE);

		b.setPixelFormat(null);
		b.setInterlaceMode(ScanOrder.PROGRESSIVE);
		b.setPackedLongs(null);
		b.setRotationAngle(0);

		b.setTransferCharacteristics(null);
		b.setColorMatrix(null);
		b.setColorRange(null);
		b.setColorGamma(null);

		// ClipDecoder.configure reads this extension to find the clip to decode.
		b.putExtensionType(Clip.class, clip);

		return b.buildVideoStream();
	}

	private static URI trackUri(File file, int track) {
		try {
			// Appends a #track=N fragment to the file URI, for example #track=1 for the audio
			// track.
			return new URI(file.toURI() + "#track=" + track);
		}
		catch (URISyntaxException e) {
			throw new AssertionError(e); /* unreachable */
		}
	}

}

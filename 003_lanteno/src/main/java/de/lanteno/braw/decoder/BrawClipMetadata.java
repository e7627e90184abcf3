/*
 * Builds the container description of a BRAW clip from an opened SDK clip and its optional audio
 * interface, filling the inherited container fields (format, duration, bit rate, acquisition time,
 * label, description, timecode, extensions) in the constructor. It derives a video track at index
 * 0 and, when the audio bit depth is 16, 24 or 32, a PCM audio track at index 1, storing them in
 * that order in streams. All reads from the clip happen in the constructor and no reference to it
 * is kept, so the caller may release the clip afterwards. Only the frame and audio sample counts
 * are kept for later end-of-stream checks.
 */
package de.lanteno.braw.decoder;

import com.google.common.primitives.Ints;

import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawClipAudio;
import de.lanteno.braw.IBlackmagicRawMetadataIterator;
import de.lanteno.braw.Variant;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.builder.ContainerBuilder.ContainerImpl;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */
class BrawClipMetadata extends ContainerImpl {

	private static Logger log = LoggerFactory.getLogger(BrawClipMetadata.class);

	private final File file;
	private final long frameCount;
	private final long audioSampleCount;

	BrawClipMetadata(File file, IBlackmagicRawClip clip, IBlackmagicRawClipAudio audio) {
		this.file = file;
		format = ContainerFormat.BRAW;

		FrameRate frameRate = FrameRate.ofFloat(clip.getFrameRate());
		this.frameCount = clip.getFrameCount();
		// The clip length in frames is turned into a time and converted to microsecond ticks, so
		// duration.ticks is the clip length in microseconds.
		duration = RationalTime.ofFrameRate(frameCount, frameRate).convertTo(TimeBase.MICROSECONDS);
		// Whole-file bit rate is file bytes × 8 × timebase denominator / ticks; a 100,000,000-byte
		// file lasting 10,000,000 µs gives 100,000,000 × 8 × 1,000,000 / 10,000,000 = 80,000,000
		// bits/s. A zero or negative duration yields -1 instead of dividing by zero.
		bitRate = duration.ticks <= 0 ? -1 : (file.length() * 8 * duration.timebase.getDenominator()) / duration.ticks;
		startTime = RationalTime.ZERO;
		// Stays -1 unless the recorded date below parses.
		acquisitionTimestamp = -1;

		String date = Variant.toText(clip.getMetadata("date_recorded"));
		if (date != null) {
			try {
				// the recorded date comes either with ":" separators or as plain digits
				DateTimeFormatter dtf;
				if (date.contains(":")) {
					dtf = DateTimeFormatter.ofPattern("yyyy:MM:dd");
				}
				else {
					// Without colons only an 8-character value is accepted; anything else throws
					// here and is caught below, leaving the timestamp at -1.
					if (date.length() != 8) {
						throw new IllegalArgumentException("Unrecognized date format");
					}
					dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
				}
				// The date is taken as midnight UTC, and epoch seconds × 1000 give milliseconds.
				acquisitionTimestamp = LocalDate.parse(date, dtf).atStartOfDay(ZoneId.of("Z")).toEpochSecond()
						* 1000L;
			}
			catch (IllegalArgumentException | DateTimeParseException parseEx) {
				log.warn("Unparseable acquisition timestamp: {}", date);
			}
		}

		label = clip.getCameraType();
		// A failure while reading the firmware version is only logged and leaves description
		// unchanged.
		try {
			description = Variant.toText(clip.getMetadata("firmware_version"));
		}
		catch (Exception ex) {
			log.warn("Error extracting firmware version from '{}': {}", ObjectLabels.label((Object) file), ex.getMessage());
		}
		// The timecode is read at frame 0 and interpreted with the clip's frame rate.
		timecode = Timecode.parse(frameRate, clip.getTimecode(0));

		Picture audioTrack = null;
		long audioBitrate = 0;
		if (audio != null) {
			audioTrack = buildAudioTrack(audio);
			// A null track, from an unsupported bit depth, counts as 0 audio bits so the video
			// track gets the whole bit rate.
			audioBitrate = audioTrack == null ? 0 : audioTrack.getBitRate();
		}
		// The sample count is taken whenever audio exists, even if no audio track was built.
		audioSampleCount = audio != null ? audio.getSampleCount() : 0;

		IBlackmagicRawMetadataIterator iterator = clip.getMetadataIterator();
		// A do-while reads the current entry before advancing, and the loop continues only while
		// next() returns 0. The embedded 3D LUT data is stored as a placeholder instead of its
		// value.
		do {
			String key = iterator.getKey();
			if ("post_3dlut_embedded_data".equalsIgnoreCase(key)) {
				extensions.put(key, "<skipped>");
			}
			else {
				extensions.put(key, Variant.toText(iterator.getValue()));
			}
		}
		while (iterator.next() == 0);
		iterator.release();

		List<Track> streams = new ArrayList<Track>();
		// Video goes first, matching its index 0; audio follows at index 1.
		streams.add(buildVideoTrack(clip, bitRate, audioBitrate, frameRate));
		if (audioTrack != null) {
			streams.add(audioTrack);
		}
		this.streams = streams;
	}

	long getFrameCount() {
		return frameCount;
	}

	long getAudioSampleCount() {
		return audioSampleCount;
	}

	private Picture buildAudioTrack(IBlackmagicRawClipAudio audio) {
		AudioStreamBuilder builder = new AudioStreamBuilder();

		int sampleRate = audio.getSampleRate();
		int bitDepth = audio.getBitDepth();
		long channels = audio.getChannelCount();
		long samples = audio.getSampleCount();

		// Only 16, 24 and 32 bit audio become a track; any other depth returns null and the clip
		// is treated as having no audio track.
		switch (bitDepth) {
		case 16:
			builder.setCodec(StreamCodec.PCM_16);
			builder.setSampleFormat(SampleFormat.SIGNED_16_BIT);
			builder.setFourCC(FourCC.fromString("in16"));
			break;
		case 24:
			builder.setCodec(StreamCodec.PCM_24);
			builder.setSampleFormat(SampleFormat.SIGNED_24_BIT);
			builder.setFourCC(FourCC.fromString("in24"));
			break;
		case 32:
			builder.setCodec(StreamCodec.PCM_32);
			builder.setSampleFormat(SampleFormat.SIGNED_32_BIT);
			builder.setFourCC(FourCC.fromString("in32"));
			break;
		default:
			return null;
		}

		builder.setTimeBase(TimeBase.of(1, sampleRate));
		// Uncompressed PCM bit rate is sampleRate × bitDepth × channels, e.g. 48,000 × 24 × 2 =
		// 2,304,000 bits/s.
		builder.setBitRate(sampleRate * bitDepth * channels);
		// Duration is counted in samples on a 1/sampleRate timebase.
		builder.setDuration(RationalTime.of(samples, TimeBase.of(1, sampleRate)));
		builder.setStartTime(RationalTime.ZERO);
		builder.setIndex(1);
		builder.setUri(trackUri(file, builder.getIndex()));
		builder.setSampleRate(sampleRate);
		// checkedCast throws IllegalArgumentException if the channel count does not fit in an int.
		builder.setChannelLayout(ChannelLayout2.fromChannelCount(Ints.checkedCast(channels)));
		builder.setFramesPerPacket(1);
		return builder.buildAudioStream();
	}

	/**
	 * The video bit rate is the container total minus the audio rate, e.g. 80,000,000 − 2,304,000
	 * = 77,696,000; a total of -1 with no audio stays -1.
	 */
	private VideoTrack buildVideoTrack(IBlackmagicRawClip clip, long totalBitrate, long audioBitrate,
			FrameRate frameRate) {
		VideoStreamBuilder builder = new VideoStreamBuilder();
		builder.setCodec(Codec2.BRAW);
		builder.setFourCC(FourCC.fromString("brlt"));
		// The timebase is one frame long, so a tick count on this track equals a frame index.
		builder.setTimeBase(TimeBase.of(frameRate.getFrameDuration()));
		builder.setBitRate(totalBitrate - audioBitrate);
		builder.setDuration(duration);
		builder.setStartTime(startTime);
		builder.setIndex(0);
		builder.setSourceIndex(0);
		builder.setUri(trackUri(file, builder.getIndex()));

		builder.setFrameRate(frameRate);
		builder.setFixedFrameRate(true);
		builder.setWidth(Ints.checkedCast(clip.getWidth()));
		builder.setHeight(Ints.checkedCast(clip.getHeight()));
		builder.setPixelAspectRatio(AspectRatio.SQUARE);
		builder.setPixelFormat((PixelFormat) null);
		builder.setInterlaceMode(ScanOrder.PROGRESSIVE);
		builder.setPackedLongs(null);
		builder.setRotationAngle(0);
		builder.setTransferCharacteristics((ColorSpace) null);
		builder.setColorMatrix((ColorMatrix) null);
		builder.setColorRange((ColorRange) null);

		builder.setColorGamma(null);
		// The source file is attached to the track as an extension keyed by File.class.
		builder.putExtensionType(File.class, file);
		return builder.buildVideoStream();
	}

	/**
	 * Appends a "#track=<id>" fragment to the file URI; a URISyntaxException is rethrown
	 * unchecked.
	 */
	private static URI trackUri(File file, int id) {
		try {
			return new URI(file.toURI().toString() + "#track=" + id);
		}
		catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

}

/*
 * Builds the media description of an R3D clip from its metadata: duration in microseconds, average
 * bit rate from the file size, creation time, camera model and firmware, start timecode and a flat
 * copy of every metadata entry. It also builds the stream list, which always starts with a video
 * track at index 0 and adds one PCM audio track at index 1 when the clip has audio channels. The
 * video track's bit rate is the total minus the audio bit rate, and the track carries the Clip as
 * an attachment that R3DFrameDecoder.configure requires.
 */
package de.lanteno.red.decode;

import com.google.common.base.Throwables;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorTransfer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FieldOrder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.Frame2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.impl.AbstractMediaInfo;
import de.lanteno.media.av.stream.impl.AudioStreamInfoBuilder;
import de.lanteno.media.av.stream.impl.ParamsBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.red.Clip;
import de.lanteno.red.ClipAudioInfo;
import de.lanteno.red.MetadataType;
import de.lanteno.util.LogFormat;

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

class ClipTrackSource extends AbstractMediaInfo {

	private static Logger logger = LoggerFactory
			.getLogger(ClipTrackSource.class);

	private final File file;

	/**
	 * All fields are filled here, in this order, because the video track needs the duration, start
	 * time and bit rate set earlier.
	 */
	ClipTrackSource(File file, Clip clip) {
		this.file = file;
		super.containerFormat = ContainerFormat.R3D;
		FrameRate frameRate = FrameRate.of(
				clip.metadataInt("framerate_numerator"),
				clip.metadataInt("framerate_denominator"));
		// The frame count is turned into time at the clip frame rate and then into microseconds,
		// which the bit rate formula below depends on.
		super.duration = AvMetadata.ofFrames(clip.videoFrameCount(), frameRate)
				.rescale(TimeBase.MICROSECONDS);
		// bits per second, duration is in microseconds
		super.bitRate = file.length() * 1000L * 1000L * 8L
				/ super.duration.value;
		super.startTime = AvMetadata.ZERO;
		// -1 stays as the creation time unless both GMT date and time exist.
		super.creationTime = -1L;

		String gmt_date = clip.metadataString("gmt_date");
		String gmt_time = clip.metadataString("gmt_time");
		if (gmt_date != null && gmt_time != null) {
			// Date and time are joined with a space to match this pattern, read as UTC, and stored
			// as epoch milliseconds with whole-second precision; a mismatching value throws
			// DateTimeParseException out of the constructor.
			DateTimeFormatter parser = DateTimeFormatter
					.ofPattern("yyyyMMdd HHmmss");
			LocalDateTime r = LocalDateTime.parse(gmt_date + " " + gmt_time,
					parser);
			super.creationTime = ZonedDateTime.ofLocal(r, ZoneId.of("Z"), ZoneOffset.UTC)
					.toEpochSecond() * 1000L;
		}

		super.cameraModel = clip.metadataString("camera_model");
		super.cameraFirmware = clip.metadataString("camera_firmware_version");
		if (super.cameraFirmware != null) {
			String cameraFwRev = clip
					.metadataString("camera_firmware_revision");
			if (cameraFwRev != null) {
				// The revision is appended in parentheses only when a firmware version exists.
				super.cameraFirmware = super.cameraFirmware + " (" + cameraFwRev + ")";
			}
		}

		String timecode = null;
		// Preference 0 selects the edge timecode; any other value selects the absolute timecode.
		if (0 == clip.metadataInt("user_timecode_preference")) {
			timecode = clip.metadataString("start_edge_timecode");
		} else {
			timecode = clip.metadataString("start_absolute_timecode");
		}
		if (timecode != null) {
			// A timecode that fails to parse is logged and left unset rather than failing the
			// whole clip.
			try {
				super.timecode = Timecode.parse(frameRate, timecode);
			} catch (Exception ex) {
				logger.warn("Invalid timecode '{}' in file '{}'", timecode,
						LogFormat.format((Object) file));
			}
		}

		long cnt = clip.metadataCount();
		// Entries without a key are skipped; types other than string, int and float are stored as
		// an empty string, so every kept key has a non-null value.
		for (long i = 0; i < cnt; i++) {
			String key = clip.metadataKeyAt(i);
			if (key != null) {
				MetadataType t = clip.metadataTypeAt(i);
				Object val = null;
				switch (t) {
				case MetadataTypeString:
					val = clip.metadataStringAt(i);
					break;
				case MetadataTypeInt:
					val = clip.metadataIntAt(i);
					break;
				case MetadataTypeFloat:
					val = clip.metadataFloatAt(i);
					break;
				default:
					break;
				}
				this.metadata.put(key, null != val ? val : "");
			}
		}

		List<AudioStreamInfo> audioTracks = new ArrayList<>();
		List<StreamInfo> tracks = new ArrayList<>();
		ClipAudioInfo clip_access = clip.audioInfo();
		long track_offset_count = 0;
		if (clip_access.channelCount > 0) {
			AudioStreamInfo audio_track = createAudioTrack(clip);
			// Counts the audio bit rate so it can be subtracted from the clip total for the video
			// track.
			track_offset_count += audio_track.bitRate();
			audioTracks.add(audio_track);
		}

		// the video track gets the total bit rate minus the audio bit rate
		tracks.add(createVideoTrack(clip, super.bitRate, track_offset_count,
				frameRate));
		tracks.addAll(audioTracks);

		this.streams = tracks;
	}

	/**
	 * Audio is described as signed 32-bit PCM; bit rate is sample rate × 32 × channels, e.g. 48000
	 * × 32 × 2 = 3,072,000, and duration is the sample count in a 1/samplerate timebase.
	 */
	private AudioStreamInfo createAudioTrack(Clip clip) {
		AudioStreamInfoBuilder b = new AudioStreamInfoBuilder();
		b.codec(CodecIds.PCM_S32);
		b.fourCC(FourCC.of("in32"));
		int samplerate = clip.metadataInt("samplerate");
		b.timebase(TimeBase.of(1L, samplerate));
		int bits_per_sample = 32;
		long frames = clip.audioChannelCount();
		long duration_ns = clip.audioSampleCount();
		b.bitRate(samplerate * bits_per_sample * frames);
		b.duration(AvMetadata.of(duration_ns, TimeBase.of(1L, samplerate)));
		b.startTime(AvMetadata.ZERO);
		b.index(1);
		b.uri(trackUri(this.file, b.getIndex()));
		b.sampleRate(samplerate);
		b.sampleFormat(SampleFormat.SIGNED_32_BIT);
		// checkedCast throws if the channel count does not fit in an int.
		b.channelLayout(Frame2.of(Ints.checkedCast(frames)));
		b.frameSize(1);
		return b.build();
	}

	/**
	 * The parameter named duration receives the clip bit rate; with the numbers above the video
	 * track gets 80,000,000 − 3,072,000 = 76,928,000.
	 */
	private MediaStream createVideoTrack(Clip clip, long duration,
			long offset_count, FrameRate framerate) {
		ParamsBuilder b = new ParamsBuilder();
		b.codec(CodecIds.R3D);
		b.fourCC((FourCC) null);
		b.timebase(TimeBase.invert(framerate.toTimebase()));
		b.bitRate(duration - offset_count);
		b.duration(super.duration);
		b.startTime(super.startTime);
		b.index(0);
		b.id(0);
		b.uri(trackUri(this.file, b.getIndex()));
		b.frameRate(framerate);
		b.constantFrameRate(true);
		b.width(Ints.checkedCast(clip.width()));
		b.height(Ints.checkedCast(clip.height()));
		float para = clip.metadataFloat("pixel_aspect_ratio");
		// The float ratio is truncated to hundredths, so 1.5 becomes 150:100; 0 falls back to
		// square pixels.
		if (para != 0) {
			b.aspectRatio(AspectRatio.of((int) (para * 100), 100));
		} else {
			b.aspectRatio(AspectRatio.SQUARE);
		}
		b.pixelFormat((PixelFormat) null);
		b.fieldOrder(FieldOrder.PROGRESSIVE);
		b.keyFrames((long[]) null);
		b.rotation(0.0f);
		b.colorPrimaries((ColorPrimaries) null);
		b.colorTransfer((ColorTransfer) null);
		b.colorRange((ColorRange2) null);
		b.title((String) null);
		// R3DFrameDecoder.configure looks up this attachment and fails without it.
		b.attach(Clip.class, clip);
		MediaStream vst = b.build();
		return vst;
	}

	private static URI trackUri(File file, int index) {
		try {
			// The track index is appended as a #track= fragment to the file URI, and a
			// URISyntaxException is rethrown unchecked.
			return new URI(file.toURI().toString() + "#track=" + index);
		} catch (URISyntaxException e) {
			throw Throwables.propagate(e);
		}
	}
}

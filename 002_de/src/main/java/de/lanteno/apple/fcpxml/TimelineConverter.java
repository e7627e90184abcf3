/*
 * Converts probed media files into clips of a SequenceGroup and registers their format and media
 * source in the group's project. Each build method resolves a format and a media source first,
 * reusing an equal one already in the project or adding the new one. It then derives a unique clip
 * name, the range timestamps and the duration, and appends the clip to the group. The timestamp
 * helpers move times into the container's timebase and then onto a rate chosen by whether the
 * video is interlaced.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.collect.Iterables;

import de.lanteno.base.LineSeparators;
import de.lanteno.file.FileChecks;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineConverter {

	/**
	 * Audio start times below this many seconds are treated as zero.
	 */
	public static final double EPSILON = 0.0001;
	/**
	 * Duration given to clips built without a probe.
	 */
	public static final Timestamp2 DEFAULT_RATE = Timestamp2.fromSeconds(10.0);
	
	private static final Logger LOG = LoggerFactory.getLogger(TimelineConverter.class);
	
	/**
	 * The text is ticks times the timebase numerator, over the denominator: 1001 ticks on a
	 * 1/30000 timebase give 1001/30000s.
	 */
	public static String formatRate(Timestamp2 t) {
		final long num = t.ticks * t.timebase.getNumerator();
		final int dn = t.timebase.getDenominator();
		return num+"/"+dn+"s";
	}
	
	/**
	 * Drops the final character, then splits at the first slash, so 1001/30000s passes 1001 and
	 * 30000 to Timestamp2.ofTicksAt. A string without a slash throws
	 * StringIndexOutOfBoundsException.
	 */
	public static Timestamp2 parseRate(String s) {
		s=s.substring(0,s.length() - 1);
		return Timestamp2.ofTicksAt(Long.parseLong(s.substring(0,s.indexOf("/"))), Integer.parseInt(s.substring(s.indexOf("/")+1)));
	}

	public static Clip buildSequence(RegularFile mediaFile, MediaContainer mediaProbe, SequenceGroup group) {
		final VideoFormat format = resolveFormat(group.getAsset(), mediaProbe);
		final MediaSource media = TimelineConverter.resolveMedia(group.getAsset(), mediaFile, mediaProbe, format);
		// The predicate accepts a candidate only when no clip already in the group has that name.
		final String clipName = LineSeparators.uniqueName(media.getBundleId(), n -> Iterables.find(group.getClips(), (c) -> ((String)n).equals(c.getName()), null) == null, "{0}-{1}");
		
		FrameRatePair range = null;
		final VideoTrack vt = mediaProbe.getVideoTrack();
		if (vt != null) {
			// The video range pairs the track start, converted to the container timebase and then
			// rate-adjusted, with the rate-adjusted track duration.
			final Timestamp2 frameDuration = vt.getStartTime();
			range = new FrameRatePair(
					applyRateAdjustment(applyTimeScale(frameDuration, mediaProbe),mediaProbe), 
					applyRateAdjustment(vt.getDuration(), mediaProbe));
		}
		List<AudioTrack> audioTracks = mediaProbe.getAudioTracks();
		// Without audio tracks the clip receives an empty array.
		FrameRatePair maps[] = new FrameRatePair[0];
		if (audioTracks != null) {
			maps = new FrameRatePair[audioTracks.size()];
			for (int i = 0; i < audioTracks.size(); i++) {
				final AudioTrack audioTrack = audioTracks.get(i);
				// Each audio track gets a pair of two values. The first is its start, moved into
				// the container timebase and then onto frameDurationFor's timebase. The second is
				// its unadjusted duration.
				Timestamp2 duration = audioTrack.getStartTime();
				if (duration.getSeconds() < EPSILON) {
					duration = Timestamp2.ZERO;
				}
				FrameRatePair pair = new FrameRatePair(applyFrameDuration(applyTimeScale(duration,mediaProbe),mediaProbe), audioTrack.getDuration());
				// Channel numbers run from 1 to the channel count, so a two-channel track gets [1,
				// 2].
				pair.setChannels(IntStream.rangeClosed(1, audioTrack.getSampleFormat().getChannelCount()).boxed().collect(Collectors.toList()));
				maps[i] = pair;
			}
		}
		Clip clip = new Clip(clipName, format, media, applyRateAdjustment(mediaProbe.getStartTime(),mediaProbe), range, maps);
		// The clip joins the group before it is returned, so the next call sees its name.
		group.addClip(clip);
		return clip;
	}
	
	/**
	 * Variant that works from a track pair instead of a probe. The video range runs from zero to
	 * zero when a video track exists, the duration is DEFAULT_RATE and no audio ranges are built.
	 */
	public static Clip buildSequenceFromKind(RegularFile mediaFile, TrackPair kind, SequenceGroup group) {
		final VideoFormat format = resolveFormatFromKind(group.getAsset(), kind);
		final MediaSource media = TimelineConverter.resolveMediaFromKind(group.getAsset(), mediaFile, format);
		final String clipName = LineSeparators.uniqueName(media.getBundleId(), n -> Iterables.find(group.getClips(), (c) -> ((String)n).equals(c.getName()), null) == null, "{0}-{1}");
		final VideoTrack vt = kind.getFirst();
		FrameRatePair range = null;
		if (vt != null) {
			range = new FrameRatePair(Timestamp2.ZERO, Timestamp2.ZERO);
		}
		
		Clip clip = new Clip(clipName, format, media, DEFAULT_RATE, range, new FrameRatePair[0]);
		group.addClip(clip);
		return clip;
	}

	static VideoFormat resolveFormat(Project asset, MediaContainer mediaProbe)
    {
        Timestamp2 frameDuration = null;
        ScanType scanType = null;
        int width = 0,height = 0,paspV = 1,paspH = 1;
        VideoTrack videoTrack = mediaProbe.getVideoTrack();
        // A resource name is generated on every call, even when an existing format is reused
        // below.
        String resIdStr = asset.generateResourceName();
        
        if (videoTrack != null) {
        	// Width and height come from the track's getProfile and getLevel, while the pixel
        	// aspect stays 1:1.
        	width = videoTrack.getProfile();
        	height = videoTrack.getLevel();
	        scanType = videoTrack.getScanType();
	        frameDuration = Timestamp2.ofTicksAtFrameRate(1L,videoTrack.getChromaLocation());
        } 

        VideoFormat format = VideoFormat.fromDescriptor(mediaProbe, resIdStr);
        // If no descriptor matches, the fallback is a format built from the track values and named
        // Format plus the uppercased id; without video it is a 0 by 0 format.
        if (format == null) {
        	LOG.warn("No matching format found for {}", mediaProbe);
        	if (videoTrack != null) {
        		format = new VideoFormat(resIdStr, "Format"+resIdStr.toUpperCase(), frameDuration, scanType, width, height, paspV, paspH);
        	}
        	else {
        		format = VideoFormat.ofSize(resIdStr, 0, 0);
        	}
        }
        // Effectively final copy that the lambda below needs.
        final VideoFormat fmt = format;
        // An equal format already in the project wins, so each distinct format has one entry.
        VideoFormat existingFormat = Iterables.find(asset.getFormats(), f->f.equalsFormat(fmt), null);
        if (existingFormat != null) {
        	return existingFormat;
        }
        asset.addFormat(format);
        return format;
    }
	
	static VideoFormat resolveFormatFromKind(Project asset, TrackPair kind)
    {
        VideoTrack videoTrack = kind.getFirst();
        String resIdStr = asset.generateResourceName();
        int width = 0, height = 0;
        if (videoTrack != null) {
        	width = videoTrack.getProfile();
        	height = videoTrack.getLevel();
        }
        VideoFormat format = videoTrack != null ? VideoFormat.ofSize(resIdStr, width, height) : VideoFormat.ofId(resIdStr);
        final VideoFormat fmt = format;
        VideoFormat existingFormat = Iterables.find(asset.getFormats(), f->f.equalsFormat(fmt), null);
        if (existingFormat != null) {
        	return existingFormat;
        }
        asset.addFormat(format);
        return format;
    }

	static MediaSource resolveMedia(Project asset, RegularFile mediaFile, MediaContainer mediaProbe, VideoFormat format)
    {
		// The audio slot of the source takes the channel count of getAudioTrack, or 0 without
		// audio.
		int trackCount = 0;
		final AudioTrack at = mediaProbe.getAudioTrack();
		if (at != null) {
			trackCount = at.getChannels();
		}
	    MediaSource media = new MediaSource(asset.generateResourceName(), FileChecks.baseName(mediaFile.getName()), mediaFile.getUri(), format.getId(), trackCount);
	    // isSameSource compares uri, name and that audio value. When such a match exists, the new
	    // entry and its generated id are dropped.
	    MediaSource existingMedia = Iterables.find(asset.getAssets(), m->m.isSameSource(media), null);
	    if (existingMedia != null) {
	    	return existingMedia;
	    }
	    asset.addAsset(media);
	    return media;
    }
	
	static MediaSource resolveMediaFromKind(Project asset, RegularFile mediaFile, VideoFormat format)
    {
	    // The audio value is 0, so only sources also recorded with 0 match.
	    MediaSource media = new MediaSource(asset.generateResourceName(), FileChecks.baseName(mediaFile.getName()), mediaFile.getUri(), format.getId(), 0);
	    MediaSource existingMedia = Iterables.find(asset.getAssets(), m->m.isSameSource(media), null);
	    if (existingMedia != null) {
	    	return existingMedia;
	    }
	    asset.addAsset(media);
	    return media;
    }

	public static Timestamp2 applyTimeScale(Timestamp2 ts, MediaContainer mediaProbe) {
		Timecode duration = mediaProbe.getDuration();
		// Without a container duration the timestamp is returned unchanged.
		return duration != null ? ts.convert(duration.getTimebase()) : ts;
	}

	public static Timestamp2 applyFrameDuration(Timestamp2 ts, MediaContainer mediaProbe) {
		return ts.convert(frameDurationFor(mediaProbe));
	}
	
	/**
	 * TimeBase.DEFAULT unless the video is interlaced.
	 */
	private static TimeBase frameDurationFor(MediaContainer mediaProbe) {
		TimeBase frameDuration = TimeBase.DEFAULT;
		final VideoTrack vt = mediaProbe.getVideoTrack();
		if (vt != null && vt.isInterlaced()) {
			// raise the scale by powers of ten until it reaches at least 10000
			int scaleFactor = vt.getChromaLocation().getTimebase().getNumerator();
			while (scaleFactor < 10000) {
				scaleFactor *= 10;
			}
			// For example, a numerator of 25 becomes 25000, giving TimeBase.of(1, 25000), while 30000
			// is left as is.
			frameDuration = TimeBase.of(1L, scaleFactor);
		}
		return frameDuration;
	}
	
	/**
	 * No video track: unchanged. Interlaced: converted to the video rate's timebase. Otherwise
	 * converted to TimeBase.DEFAULT, since frameDurationFor returns that for progressive video.
	 */
	public static Timestamp2 applyRateAdjustment(Timestamp2 ts, MediaContainer mediaProbe) {
		final VideoTrack vt = mediaProbe.getVideoTrack();
		if (vt == null) {
			return ts;
		}
		if (vt.isInterlaced()) {
			return ts.convert(vt.getChromaLocation().getTimebase());
		}
		else {
			return applyFrameDuration(ts, mediaProbe);
		}
	}

	public static Timestamp2 nativeRate(MediaContainer mediaProbe)
	{
		final VideoTrack vt = mediaProbe.getVideoTrack();
		if (vt != null && vt.isInterlaced()) {
			// Interlaced video uses its own timebase as a timestamp; all other media share one
			// fixed rate.
			return  vt.getChromaLocation().getTimebase().toTimestamp();
		}
		return Timestamp2.ofTicksAt(1L, 100);
	}



}

/*
 * Turns a parsed track box into a stream description by reading its child boxes. getMedia looks up
 * the handler under mdia/hdlr and picks a video, audio or data builder. Every builder first passes
 * through writeHeader, which sets the track's index among its siblings, its time base and duration
 * from mdhd, its FourCC and codec from the single sample entry, and a bit rate computed from stsz.
 * The video and audio paths then add dimensions and decoder configuration bytes. applyHeader only
 * reads children, so getMedia is meaningful only after the tree has been parsed.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.DataStreamBuilder;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.metadata2.DataBuffer;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.stream.VideoTrackEntry;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.mpeg4.descriptor.DecoderConfigDescriptor;
import de.lanteno.media.mpeg4.descriptor.DecoderSpecificInfo;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.SequenceParameterSet;

import java.nio.ByteBuffer;
import java.util.List;

public class TRAK extends Box {
	
	public static final BoxType TYPE = BoxType.fromString("trak");
	
	public TRAK(IsomFile isomFile) {
		super(isomFile, TYPE);
		setSize(this.headerSize());
	}
	
	/**
	 * Returns null when there is no handler box, and throws for any handler other than video,
	 * sound, timecode or meta. T is unchecked, so a caller that expects the wrong track class
	 * fails with ClassCastException at its own assignment.
	 */
	public <T extends Track> T getMedia() {
		HDLR hdlr = find(BoxMatchers.pathMatcher("mdia/hdlr"));
		if (hdlr == null) {
			return null;
		} else {
			if (hdlr.getHandlerType() == HDLR.HandlerTypes.VIDEO) {
				return (T) buildVideoTrack();
			} else if (hdlr.getHandlerType() == HDLR.HandlerTypes.SOUND) {
				return (T) buildAudioTrack();
			} else if (hdlr.getHandlerType() == HDLR.HandlerTypes.TIMECODE) {
				return (T) buildOtherTrack();
			} else if (hdlr.getHandlerType() == HDLR.HandlerTypes.META) {
				return (T) buildOtherTrack();
			}
		}
		throw new IllegalArgumentException("unknown stream type");
	}
	
	@Override
	public void applyHeader(BoxReader reader) {
		// A track box has no fields of its own; its content is entirely child boxes.
		readChildren(reader);
	}
	
	private VideoTrack buildVideoTrack() {
		VideoStreamBuilder builder = new VideoStreamBuilder();
		writeHeader(builder);
		
		// The tkhd width and height are only a fallback; a sample entry, when present, overwrites
		// them just below.
		TKHD tkhd = find(BoxMatchers.pathMatcher("tkhd"));
		if (tkhd != null) {
			builder.setWidth(tkhd.getWidth());
			builder.setHeight(tkhd.getHeight());
		}

		VideoSampleEntry sde = getSampleDescription();
		if (sde != null) {
			builder.setWidth(sde.getWidth());
			builder.setHeight(sde.getHeight());
			AVCC avcc = sde.find(BoxMatchers.pathMatcher("avcC"));
			if (avcc != null) {
				// Each call to the supplier wraps the avcC buffer's whole backing array again, so
				// the bytes are not copied.
				builder.putExtensionType(DataBlock.class, 
						(DataBlock) () -> ByteBuffer.wrap(avcc.getBuffer().array()));
				SequenceParameterSet[] parameterSets = avcc.getParameterSets();
				// Packed values are set only when there is exactly one parameter set; with zero or
				// several, this field stays unset.
				if (parameterSets.length == 1) {
					builder.setPackedLongs(parameterSets[0].getPackedLongs());
				}
			}
		}
		
		return builder.buildVideoStream();
	}
	
	private Picture buildAudioTrack() {
		AudioStreamBuilder builder = new AudioStreamBuilder();
		writeHeader(builder);

		AudioSampleEntry sde = getSampleDescription();
		if (sde != null) {
			// The layout is derived from the channel count alone.
			builder.setChannelLayout(ChannelLayout2.fromChannelCount(sde.getChannelCount()));
			builder.setSampleRate(sde.getSampleRate());
			ESDS esds = sde.find(BoxMatchers.pathMatcher("esds"));
			if (esds != null) {
				DecoderConfigDescriptor config = esds
						.getDescriptor()
						.getDecoderConfigDescriptor();
				if (config != null) {
					DecoderSpecificInfo inf = config.getDecoderSpecificInfo();
					if (inf != null) {
						// The extension exposes the raw decoder-specific bytes wrapped on each
						// call.
						builder.putExtensionType(DataBuffer.class, 
								(DataBuffer) () -> ByteBuffer.wrap(inf.getData()));
					}
				}
			}
		}
		
		return builder.buildAudioStream();
	}
	
	private VideoTrackEntry buildOtherTrack() {
		DataStreamBuilder builder = new DataStreamBuilder();
		writeHeader(builder);
		return builder.buildDataStream();
	}
	
	private void writeHeader(StreamBuilder builder) {
		// The index is this box's position among the parent's trak children, compared with equals.
		// If it is not found, checkArgument throws IllegalArgumentException. The method therefore
		// needs a parent to be present.
		List<Box> traks = getParent().findAll(BoxMatchers.pathMatcher("trak"));
		boolean found = false;
		for (int i = 0; i < traks.size(); i++) {
			if (traks.get(i).equals(this)) {
				builder.setIndex(i);
				found = true;
				break;
			}
		}
		Preconditions.checkArgument(found, "Could not find trak index");

		MDHD mdhd = find(BoxMatchers.pathMatcher("mdia/mdhd"));
		if (mdhd != null) {
			// The time base is 1/timescale; for example, a timescale of 90000 and a duration of
			// 180000 give a duration of two seconds.
			TimeBase timeBase = TimeBase.of5(1L, mdhd.getTimescale());
			builder.setDuration(RationalTime.of(mdhd.getDuration(), timeBase));
			builder.setTimeBase(timeBase);
		}

		Box sde = getSampleDescription();
		if (sde != null) {
			// The FourCC comes from the sample entry's type code. A codec is assigned only for
			// AVC1 and MP4A entries and is left unset for all others.
			builder.setFourCC(FourCC.fromInt(sde.getType().getCode()));
			if (sde instanceof AVC1) {
				builder.setCodec(Codec2.AVC);
			} else if (sde instanceof MP4A) {
				builder.setCodec(Codec2.AAC);
			}
		}
		
		STSZ stsz = find(BoxMatchers.pathMatcher("mdia/minf/stbl/stsz"));
		// Requiring a non-zero duration avoids division by zero in the bit rate formula below.
		if (mdhd != null && stsz != null && mdhd.getDuration() != 0) {
			long bytes = 0;
			// A sample size of zero means each sample has its own entry in the table, so those
			// entries are summed.
			if (stsz.getSampleSize() == 0) {
				for (int s : stsz.getEntrySizes()) {
					bytes += s;
				}
			} else {
				bytes = stsz.getSampleSize() * stsz.getSampleCount();
			}
			// The bit rate is bits per second; for example, 1,000,000 bytes with timescale 1000
			// and duration 10000 give 8,000,000 * 1000 / 10000 = 800,000.
			builder.setBitRate(bytes * 8 * mdhd.getTimescale() / mdhd.getDuration());
		}
	}

	/**
	 * 
	 * @return
	 *         <code>mdia/minf/stbl/stsd</code> entry (extends {@link Box}) or
	 *         {@code null} if there is no {@code stsd} box.
	 * @throws IllegalArgumentException This method currently supports streams with one
	 *                                  sample description only. If the {@code stsd} box
	 *                                  has more than one child box this exception is
	 *                                  thrown.
	 */
	private <T extends Box> T getSampleDescription() {
		STSD stsd = find(BoxMatchers.pathMatcher("mdia/minf/stbl/stsd"));
		if (stsd != null) {
			List<?> list = stsd.getChildren();
			if (list.size() > 1) {
				throw new IllegalArgumentException("streams with more than one sample description entry currently unsupported");
			}
			// If stsd exists but has no children, get(0) throws IndexOutOfBoundsException. The
			// cast is unchecked, so a caller expecting a different entry type gets
			// ClassCastException.
			return (T) list.get(0);
		}
		return null;
	}
}

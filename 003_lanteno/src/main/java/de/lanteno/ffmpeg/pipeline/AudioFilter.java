/*
 * Runs audio through an FFmpeg filter graph that starts at an abuffer source and ends at an
 * abuffersink, with anull as the default filter in between. The sampleFormat, acl and sampleRate
 * attributes set the format declared to the source, and configure fills any unset attribute from
 * the incoming stream. buildOutputInfo describes the output track from the negotiated filter link.
 * buildFrame wraps each filtered native frame into buffers stamped by the configured timestamp
 * calculator.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;

public class AudioFilter extends FilterPipe {

	/**
	 * buildArguments renders the source's input as an abuffer option string such as
	 * time_base=1/48000:sample_rate=48000:sample_fmt=...:channel_layout=0x..., with the layout
	 * written as a hexadecimal id.
	 */
	public final BufferSourceConfig<Picture> source = new BufferSourceConfig<Picture>() {
		@Override
		public String getFilterName() {
			return "abuffer";
		}
		
		@Override
		public String buildArguments(Picture source) {
			// Each attribute overrides the source track's value; a null attribute, or a sample
			// rate of -1, falls back to the track.
			SampleFormat inputSampleFormat = getSampleFormat().valueOrDefault(source.getSampleFormat());
			MediaFormat inputChannelLayout = getChannelLayout().valueOrDefault(source.getChannelLayout());
			Integer inputSampleRate = getSampleRate().getValue();
			if (inputSampleRate==-1) {
				inputSampleRate = source.getSampleRate();
			}
			return String.format("time_base=%d/%d:sample_rate=%d:sample_fmt=%s:channel_layout=0x%x",
					source.getTimebase().getNum(),
					source.getTimebase().getDen(),
					inputSampleRate,
					AVSampleFormat.fromSampleFormat(inputSampleFormat).get_sample_fmt_name(),
					MediaFormat.toId(inputChannelLayout));
		}
	};
	
	/**
	 * null, or -1 for the sample rate, marks an attribute as unset; configure fills unset
	 * attributes from the stream.
	 */
	@Getter
	private final Attribute2<SampleFormat> sampleFormat = Attributes2.create("sampleFormat", null, false, SampleFormat.class, this);
	@Getter
	private final Attribute2<MediaFormat> channelLayout = Attributes2.create("acl", null, false, MediaFormat.class, this);
	@Getter
	private final Attribute2<Integer> sampleRate = Attributes2.create("sampleRate", -1, false, Integer.class, this);
	
	public AudioFilter() {
		getSourceConfigs().add(source);
		// anull passes audio through unchanged and is the filter name until another one is
		// configured.
		getFilterConfig().setName("anull");
	}
	
	@Override
	public FrameFilter.Decision configure(Track stream) {
		// Unset attributes are pinned to the incoming stream's values before the base class
		// configures the graph.
		if (getSampleFormat().getValue()==null) {
			getSampleFormat().setValue(((Picture)stream).getSampleFormat());
		}
		if (getChannelLayout().getValue()==null) {
			getChannelLayout().setValue(((Picture)stream).getChannelLayout());
		}
		if (getSampleRate().getValue()==-1) {
			getSampleRate().setValue(((Picture)stream).getSampleRate());
		}
		return super.configure(stream);
	}

	protected Picture buildOutputInfo(Picture sourceStream) {
        AVFilterLink inLink = getLink();

        AudioStreamBuilder builder = new AudioStreamBuilder();
		builder.copyFromStream(sourceStream);

        // The output description comes from the filter link, so layout, sample format, rate and
        // timebase reflect what the graph produces rather than the input track.
        MediaFormat channelLayout = inLink.ch_layout().toAudioChannelLayout();
        builder.setChannelLayout(channelLayout);
        
        AVSampleFormat avSampleFormat = AVSampleFormat.fromValue(inLink.format());
        SampleFormat sampleFormat = avSampleFormat.toSampleFormat();
        builder.setSampleFormat(sampleFormat);
        AudioCodec streamDataFormat = toFilterSampleFormat(sampleFormat);
        builder.setCodec(streamDataFormat);
        
        builder.setSampleRate(inLink.sample_rate());
        
        TimeBase timeBase1 = TimeBase.of(inLink.time_base().num(), inLink.time_base().den());
        builder.setTimeBase(timeBase1);
        // Duration and start time are re-expressed in the link's timebase; an undefined duration
        // stays undefined.
        builder.setDuration(sourceStream.getDuration()==Track.UNDEFINED_DURATION ?
        		Track.UNDEFINED_DURATION : sourceStream.getDuration().convertTo(timeBase1));
        builder.setStartTime(sourceStream.getStartTime().convertTo(builder.getTimeBase()));
        
		return builder.buildAudioStream();
	}

	private AudioCodec toFilterSampleFormat(SampleFormat sampleFormat) {
		AudioCodec streamDataFormat = null;
        // A format outside the listed cases leaves the result null, and that null is then set as
        // the codec.
        switch (sampleFormat) {
        	case SIGNED_16_BIT:
        	case SIGNED_16_BIT_P:
        		streamDataFormat = StreamCodec.PCM_16;
        		break;
        	case FLOAT_P:
        	case FLOAT:
        	case SIGNED_32_BIT:
			case SIGNED_32_BIT_P:
        		streamDataFormat = StreamCodec.PCM_32;
        		break;
        	case UNSIGNED_8_BIT:
			case UNSIGNED_8_BIT_P:
        		streamDataFormat = StreamCodec.PCM_8;
        		break;
        }
		return streamDataFormat;
	}

	@Override
	protected String getSinkFilterName() {
		return "abuffersink";
	}

	@Override
	protected MediaBuffer buildFrame(AVFrame frame) {
		// pts and duration come from the configured timestamp calculator, applied against the
		// output stream.
		RationalTime pts = getTimestampCalculator().getValue().calculatePts(frame, getStream());
		RationalTime duration = getTimestampCalculator().getValue().calculateDuration(frame, getStream());
        
        long numBytes = AudioFrames.bytesForFrames(frame.nb_samples(), (Picture) getStream());
        
        // Planar output yields one buffer per channel and interleaved output a single buffer, each
        // of numBytes.
        List<ByteBuffer> planes = FrameConverter.toByteBuffers(
        		frame,
        		((Picture) getStream()).getSampleFormat().isPlanar() ? frame.ch_layout().nb_channels() : 1,
        		numBytes);
        
        MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(planes);
        builder.setMetadata(Track.class, getStream());

        builder.setPts(pts);
        builder.setDuration(duration);
        
        // set release action
        builder.setFlags(frame::free);

        MediaBuffer output = builder.build();
        return output;
	}

	@Override
	protected Track buildOutputStream(Track inputStream) {
		return buildOutputInfo((Picture)inputStream);
	}

}

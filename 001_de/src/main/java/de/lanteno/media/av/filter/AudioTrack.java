/*
 * Assembles one output audio track from channels of one or more input streams. Incoming buffers
 * are grouped by exact pts into ChannelBlocks, and each output channel slot is filled with the
 * matching plane of its input. A block is emitted once every slot is filled, and EOS is emitted
 * once every input stream has sent its own EOS.
 */
package de.lanteno.media.av.filter;

import com.google.common.collect.Lists;

import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AudioTrack {

	final AudioStream outputStream;
	final ChannelSet mapping;
	final List<AudioStream> inputStreams;
	final AtomicBoolean finished = new AtomicBoolean(false);

	public AudioTrack(ChannelSet mapping, AudioStream outputStream, List<AudioStream> inputStreams) {
		this.mapping = mapping;
		this.outputStream = outputStream;
		this.inputStreams = inputStreams;
		// EosSource removes streams as they end, so it gets its own copy and inputStreams stays
		// unchanged.
		this.eosSource = new EosSource(outputStream, Lists.newArrayList(inputStreams));
	}

	/**
	 * Kept in order of first arrival. The head block is always the next output.
	 */
	List<ChannelBlock> chunks = new LinkedList<ChannelBlock>();
	private final EosSource eosSource;

	public void accept(MediaBuffer buffer) {
		// The retained buffer stays alive through the block's pending list until the built output
		// releases it.
		MediaBuffer buf = buffer.retain();
		PendingOutput output = selectSink(buf);
		if (output instanceof EosSource) {
			final AudioStream stream = (AudioStream) buf.getMetadata(Stream2.class);
			((EosSource) output).removeStream(stream);
		} else {
			ChannelBlock channelBlock = (ChannelBlock) output;
			channelBlock.pending.add(buf);
			List<ChannelRef> channels = mapping.getChannels();
			// The channel list must hold at least trackCount entries. For example, with mapping
			// (1,0),(2,0), a buffer from track 2 fills only slot 1, with its plane 0.
			for (int i = 0; i < mapping.getLayout().trackCount(); i++) {
				ChannelRef channel = channels.get(i);
				if (channel.getInTrack() == buf.getMetadata(Stream2.class).getTrackId()) {
					ByteBuffer bufs = buf.getBuffer(channel.getInChannel());
					if (bufs == null) {
						throw new NullPointerException(
								String.format("configured channel %s for stream %s is null", channel
										.getInChannel(), channel.getInTrack()));
					}
					channelBlock.channelBuffers[i] = bufs;
				}
			}
		}
	}

	/**
	 * Buffers from different inputs meet in one block only when their pts are exactly equal. A new
	 * pts opens a block whose duration, chunk index and sample metadata come from the buffer that
	 * opened it.
	 */
	private PendingOutput selectSink(MediaBuffer buffer) {
		if (buffer.getMetadata(FlowControl.class) == FlowControl.EOS) {
			return this.eosSource;
		}
		TimeValue timebaseTimeValue = buffer.getPts();
		for (ChannelBlock channelBlock : chunks) {
			if (channelBlock.timebase.equals(timebaseTimeValue)) {
				return channelBlock;
			}
		}

		ChannelBlock result = new ChannelBlock(this.outputStream, timebaseTimeValue, this.mapping.getLayout().trackCount(),
				buffer.getDuration(), buffer.findMetadata(ChunkIndex.class), buffer.findMetadata(
						de.lanteno.media.av.streams.Sample.class));
		chunks.add(result);
		return result;
	}

	public boolean containsStream(Stream2 metadata) {
		for (ChannelRef channelMapping : mapping.getChannels()) {
			if (channelMapping.getInTrack() == metadata.getTrackId()) {
				return true;
			}
		}
		return false;
	}

	public boolean isReady() {
		// Returns true once all inputs have ended, even while incomplete blocks remain; nextBuffer
		// then drops them.
		return eosSource.isReady() || (!chunks.isEmpty() && chunks.get(0).isReady());
	}

	public MediaBuffer nextBuffer() {
		// An incomplete head block is only reached here once every input has ended, so it can never
		// be filled; it is dropped and its inputs released.
		while (!this.chunks.isEmpty() && !this.chunks.get(0).isReady()) {
			BufferReleaser.releaseAll(this.chunks.remove(0).pending);
		}
		if (this.chunks.isEmpty() && this.eosSource.isReady()) {
			// Marking the track finished makes nextReadyBuffer skip it from now on, so the EOS is
			// produced once.
			this.finished.set(true);
			return eosSource.nextBuffer();
		}
		return chunks.remove(0).nextBuffer();
	}

	@Override
	public String toString() {
		return String.format("[Track: %s]", mapping);
	}

	public boolean isFinished() {
		return this.finished.get();
	}

}

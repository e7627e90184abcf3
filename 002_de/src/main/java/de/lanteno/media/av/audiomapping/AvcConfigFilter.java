/*
 * Converts an H.264 video track that carries Annex B data into a length-prefixed form. configure
 * collects the SPS and PPS NAL units from the track's AnnexBData and builds an AVC decoder
 * configuration record from them. It then derives a new track with FourCC avc1 in which that
 * record replaces the AnnexBData. transform parses each frame's NAL units with AnnexBReader and
 * rewrites each one behind a 4-byte big-endian size. Those sizes match the length size of 4
 * declared in the record. configure must run first, because transform only passes input through
 * while videoTrack is null.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Preconditions;

import de.lanteno.buffer.BufferAllocator;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.h264.nal.AnnexBReader;
import de.lanteno.media.av.h264.nal.NalUnit;
import de.lanteno.media.av.h264.nal.PictureParameterSet;
import de.lanteno.media.av.h264.nal.SequenceParameterSet;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.track.extension.AnnexBData;
import de.lanteno.media.av.track.extension.DataBlock;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AvcConfigFilter extends BaseFilter {

  /**
   * Supplies the per-frame output buffers in transform. The allocator read at transform time is
   * the one captured by the dispose hook.
   */
  private final Attribute2<BufferAllocator> allocator
    = AttributeFactory.create("allocator", BufferAllocator.DEFAULT, false, BufferAllocator.class,
      this);

  /**
   * Set by configure to the derived avc1 track and stamped on every output buffer. Null means this
   * filter has not been applied.
   */
  private VideoTrack videoTrack;

  public Attribute2<BufferAllocator> getAllocator() {
    return this.allocator;
  }

  @Override
  public FilterResult configure(MediaTrack track) {
    // checkState throws IllegalStateException for any non-video track, before the extension
    // lookup.
    Preconditions.checkState(MediaType.VIDEO == track.getMediaType(),
      "only video streams supported, recieved %s", track);
    AnnexBData annexB = track.unwrap(AnnexBData.class);
    // A track without AnnexBData is ignored and videoTrack is not assigned here.
    if (annexB == null) {
      return FilterResult.of(FilterAction.IGNORE);
    }
    Preconditions.checkState(Codec.H264 == track.getCodec(),
      "found H264AnnexB extension, only h264 coded data supported");
    FrameContextBuilder tb = new FrameContextBuilder();
    tb.setTrack(track);
    tb.setFourCc(FourCC.of("avc1"));
    // Dropping AnnexBData leaves the configuration record as the track's only codec description.
    tb.remove(AnnexBData.class);
    tb.set(DataBlock.class, buildAvcConfig(annexB));
    this.videoTrack = tb.build();
    return FilterResult.of(this.videoTrack, FilterAction.APPLY);
  }

  @Override
  public MediaBuffer transform(MediaBuffer input) {
    if (this.videoTrack == null) {
      // Without a configured track, frames go out unchanged.
      return input.retain();
    }
    MediaBufferBuilder builder = MediaBufferBuilder.propagating(input);
    builder.setMetadata(MediaTrack.class, this.videoTrack);
    builder.setMetadata(Sample.class, input.get(Sample.class));
    ByteBuffer buffer = input.getBuffer(0);
    final BufferAllocator bufferAllocator = this.getAllocator().get();
    final Iterable<NalUnit> nalUnits = AnnexBReader.parseNalUnits(buffer, 0, buffer.limit());
    // The buffer is sized from the input length plus 128 spare bytes for the 4-byte size prefixes.
    final ByteBuffer out = bufferAllocator.allocate(buffer.limit() + 128);
    for (NalUnit nalUnit : nalUnits) {
      final int pos = out.position();
      // writeInt32 writes at an absolute index and leaves the position alone, so the next line
      // must step past the prefix before the NAL unit body is appended.
      writeInt32(out, pos, nalUnit.getSize());
      out.position(pos + 4);
      nalUnit.write(out);
    }
    // After flip, the output reads from 0 up to the last written byte.
    out.flip();
    // Resets the input buffer's position to 0 for any later reader of the same frame.
    buffer.rewind();
    builder.setBuffers(out);
    // Ties the output buffer's lifetime to the returned MediaBuffer, so it goes back to the
    // allocator on dispose.
    builder.setDisposable(() -> bufferAllocator.release(out));
    return builder.build();
  }

  private DataBlock buildAvcConfig(AnnexBData annexB) {
    final ByteBuffer data = annexB.getBuffer();
    final int length = annexB.getLength();
    // Data under 6 bytes is not parsed at all; it is wrapped as-is with the given length.
    if (length < 6) {
      return new RawCodecData(this, data, length);
    }
    final Iterable<NalUnit> nalUnits = AnnexBReader.parseNalUnits(data, 0, length);
    final Iterator<NalUnit> iterator = nalUnits.iterator();
    // collect the parameter sets for the avc config
    final List<SequenceParameterSet> psets = new ArrayList<>();
    final List<PictureParameterSet> ppsets = new ArrayList<>();
    while (iterator.hasNext()) {
      NalUnit nalUnit = iterator.next();
      if (nalUnit instanceof SequenceParameterSet) {
        psets.add((SequenceParameterSet) nalUnit);
      }
      if (nalUnit instanceof PictureParameterSet) {
        ppsets.add((PictureParameterSet) nalUnit);
      }
    }
    // Capacity is the input length plus 6 header bytes plus a 2-byte length per parameter set. For
    // example, 40 bytes with one SPS and one PPS gives 50.
    final ByteBuffer out = ByteBuffer.allocateDirect(
      length + 6 + 2 * psets.size() + 2 * ppsets.size());
    out.order(ByteOrder.BIG_ENDIAN);
    // The check comes after allocation, and a stream with no SPS fails configure with
    // IllegalStateException.
    if (psets.isEmpty()) {
      throw new IllegalStateException("no sequence parameter set found");
    }
    // Only the first SPS is parsed, and only its profile, compatibility flags and level go into
    // the header.
    psets.get(0).parse();
    // configurationVersion is always 1.
    out.put((byte) 1);
    out.put((byte) psets.get(0).getProfileIdc()); // avcProfileIndication
    out.put((byte) psets.get(0).getProfileCompatibility()); // profile_compatibility
    out.put((byte) psets.get(0).getLevelIdc()); // avcLevelIndication
    // Six reserved one-bits plus lengthSizeMinusOne = 3, declaring the 4-byte NAL sizes that
    // transform writes.
    out.put((byte) 0xFF);
    // Three reserved high bits plus the SPS count in the low five. For example, one SPS gives
    // 0xE1.
    out.put((byte) (0xE0 | (psets.size())));
    for (SequenceParameterSet sps : psets) {
      // Each parameter set is preceded by its size as a big-endian 16-bit value; the buffer order
      // was set to big-endian above.
      out.putShort((short) sps.getSize());
      sps.write(out);
    }
    // The PPS count takes a single byte, with no reserved bits.
    out.put((byte) ppsets.size());
    for (PictureParameterSet pps : ppsets) {
      out.putShort((short) pps.getSize());
      pps.write(out);
    }
    out.flip();
    return new AvcConfigCodecData(this, out);
  }

  /**
   * Stores i big-endian at position..position+3 without moving the buffer position. For example,
   * 0x00000123 becomes 00 00 01 23.
   */
  public static void writeInt32(ByteBuffer buffer, int position, int i) {
    buffer.put(position, (byte) (i >> 24));
    buffer.put(position + 1, (byte) (i >> 16));
    buffer.put(position + 2, (byte) (i >> 8));
    buffer.put(position + 3, (byte) i);
  }
}

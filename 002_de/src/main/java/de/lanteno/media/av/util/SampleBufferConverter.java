/*
 * Converts CoreMedia sample buffers into the program's MediaBuffer frames and back, and builds the
 * CoreMedia format descriptions and track descriptions that go with them. Reading a CMSampleBuffer
 * wraps its block-buffer memory without copying, so the native buffers stay retained until the
 * frame's disposable releases them. Writing a MediaBuffer hands its first byte buffer to CoreMedia
 * through a custom block source, and the source's deallocator releases the MediaBuffer. Audio
 * format descriptions come from a stream basic description plus an optional magic cookie or
 * generated esds descriptor; video ones come from a CF extensions dictionary filled by the setter
 * helpers. Timestamps pass through fromCMTime and toCMTime, which also carry the invalid,
 * indefinite and infinite special values.
 */
package de.lanteno.media.av.util;

import com.google.common.base.Preconditions;
import com.google.common.math.LongMath;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.audiotoolbox.AudioChannelLayout;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatId;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFData;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFMutableDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.coremedia.CMAudioFormatDescription;
import de.lanteno.apple.frameworks.coremedia.CMBlockBuffer;
import de.lanteno.apple.frameworks.coremedia.CMBlockBufferCustomBlockSource;
import de.lanteno.apple.frameworks.coremedia.CMBlockBufferCustomBlockSourceDeallocator;
import de.lanteno.apple.frameworks.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.coremedia.CMMediaType;
import de.lanteno.apple.frameworks.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.coremedia.CMSampleTimingInfo;
import de.lanteno.apple.frameworks.coremedia.CMTime;
import de.lanteno.apple.frameworks.coremedia.CMTimeRange;
import de.lanteno.apple.frameworks.coremedia.CMVideoFormatDescription;
import de.lanteno.apple.frameworks.coremedia.EncoderSpecification;
import de.lanteno.jna.JnaUtil;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.info.builder.SampleTimingBuilder;
import de.lanteno.media.av.info.extension.ByteBlock;
import de.lanteno.media.av.info.extension.CookieBlock;
import de.lanteno.media.av.info.extension.DataBlock;
import de.lanteno.media.av.info.extension.DecoderConfigBlock;
import de.lanteno.media.av.info.extension.FormatNameBlock;
import de.lanteno.media.av.info.extension.QualityInfo;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stateless holder of static conversion helpers; each call that creates or retains a native
 * CoreFoundation object either releases it before returning or ties the release to a callback or
 * disposable.
 */
public class SampleBufferConverter {


  /**
   * Wraps a CMSampleBuffer as a MediaBuffer whose single byte buffer points straight into the
   * sample's native block-buffer memory. Timing is copied into a Sample built by PacketBuilder and
   * converted to the track's time base. Audio samples also get a TimingInfo with sample count,
   * sizes and trim; video samples get the key-frame flag and any avcC atom. The returned frame
   * must be disposed so the two retains taken here are released.
   */
  public static MediaBuffer sampleBufferToFrame(CMSampleBuffer buffer, MediaTrack track, CMTime startTime) {
    // Retained first because the returned ByteBuffer aliases memory owned by this sample buffer;
    // the disposable at the end is the matching release.
    buffer.retain();
    CMBlockBuffer dataBuffer = buffer.getDataBuffer();

    PacketBuilder packetBuilder = new PacketBuilder();

    // Only the decode timestamp is made relative to startTime; with the same timescale, a decode
    // time of 3000/600 and a start of 600/600 give 2400/600, which is 4 s instead of 5 s.
    Timestamp2 dts = fromCMTime(buffer.getDecodeTimeStamp());
    if (startTime != null) {
      dts = dts.minus(fromCMTime(startTime));
    }
    packetBuilder.setDts(dts.convert(track.getMetadata()));
    packetBuilder.setPts(fromCMTime(buffer.getPresentationTimeStamp()).convert(track.getMetadata()));
    packetBuilder.setDuration(fromCMTime(buffer.getDuration()).convert(track.getMetadata()));
    // Every sample starts as a key frame; only the video branch below can clear this flag.
    packetBuilder.setKeyFrame(true); //default


    if (dataBuffer == null) {
      throw new IllegalArgumentException("unsupported image buffer type " + buffer.copyDescription());
    }
    // A second retain on the block buffer itself, released together with the sample buffer by the
    // disposable.
    dataBuffer.retain();


    int lengthAtOffset = dataBuffer.getDataLength();
    PointerByReference pointerByReference = new PointerByReference();
    // Asks for a pointer at offset 0; a non-zero OSStatus aborts the conversion with the status
    // code in the message.
    int status = dataBuffer.getDataPointer(0, null, null, pointerByReference);
    if (status != 0) {
      throw new RuntimeException("error retrieving data " + status);
    }

    // JNA's Pointer.getByteBuffer gives a direct buffer over the native memory without copying, so
    // its contents stay valid only while the retains above are held.
    ByteBuffer byteBuffer =
            pointerByReference.getValue().getByteBuffer(0, lengthAtOffset);

    MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder().setBuffers(byteBuffer);
    mediaBufferBuilder.setMetadata(MediaTrack.class, track);

    if (buffer.getFormatDescription().getMediaType() == CMMediaType.Audio) {
      SampleTimingBuilder sampleTimingBuilder = new SampleTimingBuilder();
      sampleTimingBuilder.setSampleCount(buffer.getNumSamples());
      sampleTimingBuilder.setSampleSizes(buffer.getSampleSizeArray());

      // Receives the attachment mode that getAttachment reports; the value is not used afterwards.
      IntByReference isBackgrounded = new IntByReference();
      CFDictionary dictionary =
              (CFDictionary) buffer.getAttachment(CMSampleBuffer.kCMSampleBufferAttachmentKey_TrimDurationAtStart.get(), isBackgrounded);
      // A missing trim attachment leaves the trim at start unset in the built TimingInfo.
      if (dictionary != null) {
        sampleTimingBuilder.setTrimStart(fromCMTime(CMTime.makeFromDictionary(dictionary)));
      }

      TimingInfo info = sampleTimingBuilder.build();
      mediaBufferBuilder.setMetadata(TimingInfo.class, info);
    }

    if (buffer.getFormatDescription().getMediaType() == CMMediaType.Video) {
      // Passing false asks for the attachments array without creating one, so a sample with no
      // attachments yields null and keeps the default key-frame flag.
      CFArray attachments = buffer.getSampleAttachmentsArray(false);
      if (attachments != null) {
        // Only a single-sample buffer is inspected; with several per-sample dictionaries the
        // key-frame default of true stays.
        if (attachments.size() == 1) {
          CFDictionary dictionary = (CFDictionary) attachments.get(0);
          boolean keyFrame;

          CFBoolean value = (CFBoolean) dictionary.getValue(CMSampleBuffer.kCMSampleAttachmentKey_NotSync.get());
          if (value != null) { //all frames considered a sync frame if attachment is not present
            keyFrame = !value.get();
          } else {
            keyFrame = true;
          }
          packetBuilder.setKeyFrame(keyFrame);
        }
      }

      // The avcC atom, when present in the format description's sample description extension
      // atoms, is carried forward as a DataBlock so toSampleBuffer can rebuild the same decoder
      // configuration.
      CFDictionary atoms = (CFDictionary) buffer.getFormatDescription().getExtensions().getValue(CMFormatDescription.SampleDescriptionExtensionAtoms.get());
      if (atoms != null) {
        CFString key = CFString.create("avcC");
        CFData data = (CFData) atoms.getValue(key);
        // The temporary key was created here and is released as soon as the lookup is done.
        key.release();
        if (data != null) {
          ByteBuffer bb = data.getByteBuffer();
          // The CFData is retained because the ByteBuffer taken from it refers to its memory and
          // the CFDataBlock keeps both.
          data.retain();
          CFDataBlock cfDataBlock = new CFDataBlock(data, bb);
          mediaBufferBuilder.setMetadata(DataBlock.class, cfDataBlock);
        }
      }
    }


    // The built packet supplies the pts and duration of the MediaBuffer, so both carry the
    // track-time-base values computed above.
    Sample frameRate = packetBuilder.build();
    mediaBufferBuilder.setMetadata(Sample.class, frameRate);

    mediaBufferBuilder.setPts(frameRate.getPts());
    mediaBufferBuilder.setDuration(frameRate.getDuration());

    // releases the retained native buffers of the sample buffer
    mediaBufferBuilder.setDisposable(() -> {
      dataBuffer.release();
      buffer.release();
    });


    MediaBuffer frame = mediaBufferBuilder.build();
    return frame;
  }


  /**
   * Convenience overload with partial sync and AAC priming trim both switched off.
   */
  public static CMSampleBuffer toSampleBuffer(MediaBuffer mediaBuffer) {
    return toSampleBuffer(mediaBuffer, false, false);
  }


  /**
   * With partialSync a key frame is marked NotSync and PartialSync. With aacPrimingTrim an AAC buffer whose
   * timing info has no valid rate gets the encoder delay as trim at start.
   */
  public static CMSampleBuffer toSampleBuffer(MediaBuffer mediaBuffer, boolean partialSync, boolean aacPrimingTrim) {
    if (mediaBuffer == null) {
      return null;
    }
    // Retained for the lifetime of the CoreMedia block buffer; the deallocator below releases it
    // once CoreMedia frees the memory block.
    mediaBuffer.retain();

    MediaType mediaType = mediaBuffer.getMediaType();
    MediaTrack track = mediaBuffer.get(MediaTrack.class);
    CMFormatDescription formatDescription = null;
    // The track is cast by media type, so a VIDEO buffer needs a VideoTrack and an AUDIO buffer an
    // AudioTrack. Any other media type leaves the format description null, and createSampleSizes
    // then throws for it.
    if (MediaType.VIDEO == mediaType) {
      VideoTrack videoTrack = (VideoTrack) track;
      formatDescription = createVideoFormatDescription(videoTrack, mediaBuffer);
    } else if (MediaType.AUDIO == mediaType) {
      AudioTrack audioTrack = (AudioTrack) track;
      formatDescription = createAudioFormatDescription(audioTrack);
    }

    Sample sample = mediaBuffer.getIfPresent(Sample.class);
    FrameParams frameParams = mediaBuffer.getIfPresent(FrameParams.class);

    CMBlockBufferCustomBlockSource customBlockSource = new CMBlockBufferCustomBlockSource();

    // The deallocator runs when CoreMedia frees the wrapped block; it is the only place the retain
    // above is released, and disposing it also disposes the owning block source.
    CMBlockBufferCustomBlockSourceDeallocator deallocator = new CMBlockBufferCustomBlockSourceDeallocator() {
      @Override
      public void invoke(Pointer refCon, Pointer doomedMemoryBlock, int sizeInBytes) {
        super.invoke(refCon, doomedMemoryBlock, sizeInBytes);
        mediaBuffer.release();
      }

      @Override
      public void dispose() {
        super.dispose();
        customBlockSource.dispose();
      }
    };

    customBlockSource.deallocator = deallocator;
    JnaUtil.register(customBlockSource);


    // Audio takes its sample count and per-sample sizes from TimingInfo; video always uses one
    // sample whose size is the first buffer's limit.
    int sampleSizeCount = getSampleCount(mediaBuffer);
    NativeLong[] sampleSizes = createSampleSizes(mediaBuffer);


    CMSampleTimingInfo sampleTimingInfo = createTimingInfo(mediaBuffer, mediaType, track, sample, frameParams);

    CMSampleBuffer sampleBuffer;
    // Only buffer 0 of the MediaBuffer is handed to CoreMedia, and the single timing entry is
    // applied to all samples in the buffer.
    sampleBuffer = CMSampleBuffer.create(mediaBuffer.getBuffer(0), customBlockSource, formatDescription, sampleSizeCount,
            (CMSampleTimingInfo[]) sampleTimingInfo.toArray(1), sampleSizes);


    if (mediaBuffer.getMediaType() == MediaType.AUDIO) {
      TimingInfo timingInfo = mediaBuffer.getIfPresent(TimingInfo.class);
      if (timingInfo != null) {
        Timestamp2 rate = timingInfo.getRate();
        CFDictionary attributes = null;
        // A valid rate becomes the trim at start directly; for example 1024 ticks in a 48000
        // timescale attach 1024/48000. Without a valid rate the fixed priming value is used only
        // when aacPrimingTrim is on and the codec is AAC.
        if (rate.isValid()) {
          attributes = CMTime.make(rate.ticks, rate.timebase.getTimescale()).copyAsDictionary();
        } else if (aacPrimingTrim && Codec.AAC.equals(track.getCodec())) {
          attributes = CMTime.make(2112L, ((AudioTrack) track).getChannels()).copyAsDictionary();
        }

        if (attributes != null) {
          // 1 = kCMAttachmentMode_ShouldPropagate
          sampleBuffer.setAttachment(CMSampleBuffer.kCMSampleBufferAttachmentKey_TrimDurationAtStart.get(), attributes, 1);
          attributes.release();
        }
      }

    }

    if (mediaBuffer.getMediaType() == MediaType.VIDEO) {
      // Key-frame status comes from the Sample first, then from FrameParams, and defaults to true
      // when neither is attached.
      boolean keyFrame = true; // default
      if (sample != null) {
        keyFrame = sample.isKeyFrame();
      } else if (frameParams != null) {
        keyFrame = frameParams.isKeyFrame();
      }

      if (!keyFrame) {
        //not a sync frame -> dependent frame
        CFArray attachments = sampleBuffer.getSampleAttachmentsArray(true);
        if (attachments != null) {
          if (attachments.size() == 1) {
            CFDictionary dictionary = (CFDictionary) attachments.get(0);
            CFMutableDictionary mutableDictionary = dictionary.asMutable();
            mutableDictionary.setValue((CFType) CMSampleBuffer.kCMSampleAttachmentKey_NotSync.get(), CFBoolean.kCFBooleanTrue.get());
          }
        }
      }

      // A key frame flagged for partial sync gets both NotSync and PartialSync, so it is not
      // treated as a full sync point.
      if (keyFrame && partialSync) {
        CFArray attachments = sampleBuffer.getSampleAttachmentsArray(true);
        if (attachments != null) {
          if (attachments.size() == 1) {
            CFDictionary dictionary = (CFDictionary) attachments.get(0);
            CFMutableDictionary mutableDictionary = dictionary.asMutable();
            mutableDictionary.setValue((CFType) CMSampleBuffer.kCMSampleAttachmentKey_NotSync.get(), CFBoolean.kCFBooleanTrue.get());
            mutableDictionary.setValue((CFType) CMSampleBuffer.kCMSampleAttachmentKey_PartialSync.get(), CFBoolean.kCFBooleanTrue.get());
          }
        }
      }
    }

    // Drops the reference created by the format-description helpers above before the sample buffer
    // is returned.
    formatDescription.release();
    return sampleBuffer;
  }


  /**
   * Fills a CMSampleTimingInfo by copying three 24-byte CMTime structures into its memory at
   * offsets 0, 24 and 48, which are the duration, presentation and decode timestamps of the
   * CoreMedia layout. A Sample is used first, then FrameParams, then artificial audio timing; any
   * other case throws IllegalArgumentException.
   */
  public static CMSampleTimingInfo createTimingInfo(MediaBuffer mediaBuffer, MediaType mediaType, MediaTrack track, Sample sample, FrameParams frameParams) {
    CMSampleTimingInfo info = new CMSampleTimingInfo();

    if (sample != null) {
      Timestamp2 duration = sample.getDuration();
      // For audio the track is cast to AudioTrack. Float PCM gets a duration of 1 tick and AAC one
      // of 1024 ticks in the track time base; the AAC check runs last, so it wins if both apply.
      if (mediaBuffer.getMediaType() == MediaType.AUDIO && ((AudioTrack) track).getAudioCodec().isFloat()) {
        duration = Timestamp2.ofTicksIn(1L, track.getMetadata());
      }
      if (mediaBuffer.getMediaType() == MediaType.AUDIO && ((AudioTrack) track).getAudioCodec().equals(Codec.AAC)) {
        duration = Timestamp2.ofTicksIn(1024L, track.getMetadata());
      }
      info.getPointer().write(0, toCMTime(duration).getPointer().getByteArray(0, 24), 0, 24);
      info.getPointer().write(24, toCMTime(sample.getPts()).getPointer().getByteArray(0, 24), 0, 24);
      info.getPointer().write(48, toCMTime(sample.getDts()).getPointer().getByteArray(0, 24), 0, 24);

    } else if (frameParams != null) {
      info.getPointer().write(0, toCMTime(frameParams.getDuration()).getPointer().getByteArray(0, 24), 0, 24);
      info.getPointer().write(24, toCMTime(frameParams.getPts()).getPointer().getByteArray(0, 24), 0, 24);
      // FrameParams carries no decode time, so the decode timestamp is written as kCMTimeInvalid.
      info.getPointer().write(48, CMTime.kCMTimeInvalid.get().getPointer().getByteArray(0, 24), 0, 24);

    } else if (MediaType.AUDIO == mediaType) {//artificial timing info for audio
      // Without Sample or FrameParams, audio gets a 1-tick duration and the MediaBuffer's own pts,
      // again with an invalid decode timestamp.
      Timestamp2 duration = Timestamp2.ofTicksIn(1L, track.getMetadata());
      info.getPointer().write(0, toCMTime(duration).getPointer().getByteArray(0, 24), 0, 24);
      info.getPointer().write(24, toCMTime(mediaBuffer.getPts()).getPointer().getByteArray(0, 24), 0, 24);
      info.getPointer().write(48, CMTime.kCMTimeInvalid.get().getPointer().getByteArray(0, 24), 0, 24);

    } else {
      throw new IllegalArgumentException("unable to add timing information");
    }

    return info;
  }


  /**
   * Builds the per-sample size array for CMSampleBuffer.create. Audio copies each TimingInfo
   * offset into a NativeLong, so three offsets give three sizes; video yields one entry equal to
   * buffer 0's limit. Other media types throw.
   */
  private static NativeLong[] createSampleSizes(MediaBuffer mediaBuffer) {
    NativeLong sampleSizes[];
    if (mediaBuffer.getMediaType() == MediaType.AUDIO) {
      TimingInfo timingInfo = mediaBuffer.get(TimingInfo.class);
      long[] offsets = timingInfo.getOffsets();
      sampleSizes = new NativeLong[offsets.length];
      for (int i = 0; i < offsets.length; i++) {
        sampleSizes[i] = new NativeLong(offsets[i]);
      }
    } else if (mediaBuffer.getMediaType() == MediaType.VIDEO) {
      sampleSizes = new NativeLong[]{new NativeLong(mediaBuffer.getBuffer(0).limit())};
    } else {
      throw new IllegalArgumentException("Unsupported media type " + mediaBuffer.getMediaType());
    }
    return sampleSizes;
  }

  /**
   * Returns 1 for anything but audio; for audio the TimingInfo time is narrowed to int and used as
   * the sample count, so it should match the length of the offsets array.
   */
  private static int getSampleCount(MediaBuffer mediaBuffer) {
    int sampleSizeCount = 1;
    if (mediaBuffer.getMediaType() == MediaType.AUDIO) {
      TimingInfo timingInfo = mediaBuffer.get(TimingInfo.class);
      sampleSizeCount = (int) timingInfo.getTime();
    }
    return sampleSizeCount;
  }


  /**
   * Builds a CoreMedia audio format description from the track's stream description and channel
   * layout, plus an optional extension blob. The blob is taken from the first available source in
   * this order: CookieBlock, ByteBlock, then an esds descriptor generated from a
   * DecoderConfigBlock. With none of them the extension is null and its size 0.
   */
  private static CMFormatDescription createAudioFormatDescription(AudioTrack audioTrack) {
    int extensionSize = 0;
    Pointer extension = null;

    AudioStreamBasicDescription audioStreamBasicDescription = AudioFormats.toAudioStreamDescription(audioTrack);

    CookieBlock cookie = audioTrack.unwrap(CookieBlock.class);
    if (cookie != null) {
      extensionSize = cookie.getLength();
      ByteBuffer buffer = cookie.getBuffer();
      // Native.getDirectBufferPointer needs a direct buffer, so heap buffers are copied into a
      // freshly allocated direct buffer first.
      if (!buffer.isDirect()) {
        buffer = ByteBuffer.allocateDirect(buffer.limit()).put(buffer);
      }
      extension = Native.getDirectBufferPointer(buffer);
    }

    if (extension == null) {
      ByteBlock byteBlock = audioTrack.unwrap(ByteBlock.class);
      if (byteBlock != null) {
        extensionSize = byteBlock.getLength();
        ByteBuffer buffer = byteBlock.getBuffer();
        if (!buffer.isDirect()) {
          buffer = ByteBuffer.allocateDirect(buffer.limit()).put(buffer);
        }
        extension = Native.getDirectBufferPointer(buffer);
      }
    }

    if (extension == null) {
      DecoderConfigBlock decoderConfigBlock = audioTrack.unwrap(DecoderConfigBlock.class);
      if (decoderConfigBlock != null) {
        // The track bitrate is passed as both maximum and average, so the descriptor's maximum
        // equals the average.
        int averageBitRate = (int) audioTrack.getBitrate();
        ByteBuffer es = buildEsdsDescriptor(audioTrack.getIndex() + 1, decoderConfigBlock,
                getCodecCode(audioTrack.getAudioCodec()), getMediaTypeCode(audioTrack.getMediaType()), averageBitRate, (int) audioTrack.getBitrate());
        extensionSize = es.limit();
        if (!es.isDirect()) {
          es = ByteBuffer.allocateDirect(es.limit()).put(es);
        }
        extension = Native.getDirectBufferPointer(es);
      }
    }

    return CMAudioFormatDescription.create(
            audioStreamBasicDescription,
            AudioFormats.toChannelLayout(audioTrack.getChannelLayout()),
            extensionSize, extension);
  }


  /**
   * Builds an AudioTrack from a CoreMedia audio format description. The stream description
   * supplies format, codec and sample rate, and the description's channel layout or channel count
   * supplies the layout. Duration and start are rescaled to the given timescale, which also
   * becomes the track's time base 1/timescale. For AAC the magic cookie is attached as a
   * ByteBlock.
   */
  public static AudioTrack fromAudioFormatDescription(CMAudioFormatDescription desc,
                                                      int trackIndex, CMTimeRange range, int timescale,
                                                      URI uri, long diskHeaderModOffset) {
    AudioStreamBasicDescription streamBasicDescription = desc.getStreamBasicDescription();

    AudioStreamBuilder builder = AudioFormats.toStreamFormat(streamBasicDescription);
    builder.setOffset(diskHeaderModOffset);

    builder.setChannelLayout(getChannelLayout(desc.getChannelLayout(), streamBasicDescription));

    AudioCodec codec = getCodec(streamBasicDescription);
    builder.setCodec(codec);
    builder.setFourCc(FourCC.fromInt(desc.getMediaSubType()));
    builder.setDuration(fromCMTime(range.duration.convertScale(timescale)));
    builder.setStartTime(fromCMTime(range.start.convertScale(timescale)));
    builder.setTimeBase(TimeBase.of(1L, timescale));

    if (codec == Codec.AAC) {
      IntByReference sizeRef = new IntByReference();
      // The cookie size is written into sizeRef by the call, and the returned pointer is wrapped
      // with JNA's getByteBuffer over exactly that many bytes.
      ByteBuffer cookie = desc.getMagicCookie(sizeRef).getByteBuffer(0, sizeRef.getValue());
      builder.putExtension(ByteBlock.class, new BufferBlock(cookie));
    }

    builder.setIndex(trackIndex);
    builder.setSampleRate((int) streamBasicDescription.mSampleRate);

    builder.setUri(uri);
    return builder.build();
  }

  /**
   * Maps a stream basic description to a codec: AAC and MPEG layer 2 by format ID, and linear PCM
   * by bits per channel. Only 32-bit PCM consults the float flag bit, so 32 bits with it set give
   * PCM_F32_LE and without it PCM_S32_LE. Any other format or bit depth throws.
   */
  public static AudioCodec getCodec(AudioStreamBasicDescription desc) {
    int formatID = desc.mFormatID;
    int bitsPerChannel = desc.mBitsPerChannel;
    int formatFlags = desc.mFormatFlags;
    boolean isFloat = (formatFlags & 4) == 4;

    if (AudioFormatId.kAudioFormatMPEG4AAC == formatID) {
      return Codec.AAC;

    } else if (AudioFormatId.kAudioFormatMPEGLayer2 == formatID) {
      return Codec.MP2;
    } else if (AudioFormatId.kAudioFormatLinearPCM == formatID) {
      // LPCM
      switch (bitsPerChannel) {
        case 8:
          return Codec.PCM_S8;
        case 32:
          if (isFloat) {
            return Codec.PCM_F32_LE;
          } else {
            return Codec.PCM_S32_LE;
          }
        case 24:
          return Codec.PCM_S24_LE;
        case 16:
          return Codec.PCM_S16_LE;
      }
    }
    throw new IllegalArgumentException("unsupported media subtype (codec) " + FourCC.fromInt(formatID));
  }

  /**
   * A present channel layout is mapped by its tag, and only the two tags listed are accepted; any
   * other tag throws with the tag shown as a FourCC. Without a layout the channel count per frame
   * picks the layout, and with no description at all the result is null.
   */
  private static ChannelLayout getChannelLayout(AudioChannelLayout audioChannelLayout, AudioStreamBasicDescription desc) {
    if (audioChannelLayout != null) {
      int ACL = audioChannelLayout.mChannelLayoutTag;

      switch (ACL) {
        case 6619138: {
          return ChannelLayout.STEREO;
        }

        case 8126470: {
          return ChannelLayout.MPEG_5_1_A;
        }

        default: {
          throw new IllegalArgumentException("unsupported ACL: " + FourCC.fromInt(ACL));
        }
      }
    }

    if (desc == null) {
      return null;
    }

    int channelsPerFrame = desc.mChannelsPerFrame;
    return ChannelLayout.fromId(channelsPerFrame);
  }


  /**
   * Builds a CoreMedia video format description from the track's extension blocks and picture
   * properties. All keys go into one CF extensions dictionary, which is released in the finally
   * block after the create call on every path.
   */
  public static CMVideoFormatDescription createVideoFormatDescription(VideoTrack frame, MediaBuffer mediaBuffer) {
    CFMutableDictionary extensions = CFMutableDictionary.create();

    try {

      // The avcC data comes from the track first and falls back to the DataBlock that
      // sampleBufferToFrame attached to the buffer.
      DataBlock data = frame.unwrap(DataBlock.class);

      // export data to extension
      if (data == null && mediaBuffer != null) {
        data = mediaBuffer.getIfPresent(DataBlock.class);
      }

      if (data != null) {
        CFString atomsKey = CFString.create("avcC");

        CFData atomsValue = CFData.create(Native.getDirectBufferPointer(data.getBuffer()), data.getLength());

        CFDictionary atoms = CFMutableDictionary.singleton(atomsKey, atomsValue);
        // Each atom block replaces the whole sample description extension atoms entry, so when
        // several are present the last one written wins: DecoderConfigBlock over ByteBlock over
        // the avcC DataBlock.
        extensions.setValue((CFType) CMFormatDescription.SampleDescriptionExtensionAtoms.get(), atoms);

        // The key, the data and the singleton dictionary were created here, so this method
        // releases its own references once they are stored.
        atomsKey.release();
        atomsValue.release();
        atoms.release();
      }


      ByteBlock cookieBlock = frame.unwrap(ByteBlock.class);
      if (cookieBlock != null) {
        CFString atomsKey = CFString.create("esds");
        CFData atomsValue = CFData.create(Native.getDirectBufferPointer(cookieBlock.getBuffer()), cookieBlock.getLength());
        CFDictionary atoms = CFMutableDictionary.singleton(atomsKey, atomsValue);
        extensions.setValue((CFType) CMFormatDescription.SampleDescriptionExtensionAtoms.get(), atoms);

        atomsKey.release();
        atomsValue.release();
        atoms.release();
      }


      DecoderConfigBlock decoderConfigBlock = frame.unwrap(DecoderConfigBlock.class);
      if (decoderConfigBlock != null) {
        CFString atomsKey = CFString.create("esds");

        // The same bitrate is used for maximum and average in the generated esds descriptor.
        int averageBitRate = (int) frame.getBitrate();
        ByteBuffer es = buildEsdsDescriptor(frame.getIndex() + 1, decoderConfigBlock,
                getCodecCode(frame.getCodecId()), getMediaTypeCode(frame.getMediaType()), averageBitRate, (int) frame.getBitrate());

        ByteBuffer esWithVersion = ByteBuffer.allocateDirect((1 * 4) + es.limit());
        esWithVersion.putInt(0);
        esWithVersion.put(es);
        CFData atomsValue = CFData.create(Native.getDirectBufferPointer(es), es.limit());
        CFDictionary atoms = CFMutableDictionary.singleton(atomsKey, atomsValue);
        extensions.setValue((CFType) CMFormatDescription.SampleDescriptionExtensionAtoms.get(), atoms);

        atomsKey.release();
        atomsValue.release();
        atoms.release();
      }

      PixelFormat pixelFormat = frame.getPixelFormat();
      if (pixelFormat != null) {
        // The two 16-bit-per-channel formats with alpha get depth 32; every other known pixel
        // format gets 24. No depth is written when the pixel format is null.
        if (pixelFormat.equals(PixelFormat.YUVA444P16LE) || pixelFormat.equals(PixelFormat.Y416)) {
          extensions.setValue((CFType) CMFormatDescription.Extension_Depth.get(), 32L);
        } else {
          extensions.setValue((CFType) CMFormatDescription.Extension_Depth.get(), 24L);
        }
      }

      // Any non-progressive scan type gets two fields; top field first is written as spatial first
      // line early, and every other interlaced type as first line late.
      if (frame.getScanType() != ScanType.PROGRESSIVE) {
        extensions.setValue((CFType) CMFormatDescription.Extension_FieldCount.get(), 2L);
        if (frame.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) {
          extensions.setValue((CFType) CMFormatDescription.Extension_FieldDetail.get(), CMFormatDescription.FieldDetailSpatialFirstLineEarly.get());
        } else {
          extensions.setValue((CFType) CMFormatDescription.Extension_FieldDetail.get(), CMFormatDescription.FieldDetailSpatialFirstLineLate.get());
        }
      } else if (frame.getScanType() == ScanType.PROGRESSIVE) {
        extensions.setValue((CFType) CMFormatDescription.Extension_FieldCount.get(), 1L);
      }

      setPixelAspectRatio(extensions, frame.getAspectRatio());
      setTransferFunction(extensions, frame.getColorSpace());
      setYCbCrMatrix(extensions, frame.getColorMatrix());
      setCleanAperture(extensions, frame.getHdrInfo());
      setColorPrimaries(extensions, frame.getColorPrimaries());

      FormatNameBlock formatNameBlock = frame.unwrap(FormatNameBlock.class);
      if (formatNameBlock != null) {
        extensions.setValue(CMFormatDescription.Extension_FormatName.get(), formatNameBlock.getName());
      }

      QualityInfo qualityInfo = frame.unwrap(QualityInfo.class);
      setQualityExtensions(extensions, qualityInfo);

      // An explicit FourCC is used first, and if it has no encoder specification it is passed
      // through as the raw codec type. Otherwise the codec id is mapped. If that also gives
      // nothing, the pixel format is used as the codec type.
      EncoderSpecification s;
      FourCC format = frame.getFormat();
      if (format != null) {
        s = EncoderSpecification.forCodec(format.getValue());
        if (s == null) {
          return CMVideoFormatDescription.create(format.getValue(), frame.getProfile(), frame.getLevel(), extensions);
        }
      } else {
        s = CoreVideoBufferUtil.toCMCodecType(frame.getCodecId(), null);
      }
      if (s == null) {
        return CMVideoFormatDescription.create(CoreVideoBufferUtil.toCVPixelFormat(frame.getPixelFormat()), frame.getProfile(), frame.getLevel(), extensions);
      } else {
        return CMVideoFormatDescription.create(s, frame.getProfile(), frame.getLevel(), extensions);
      }

    } finally {
      extensions.release();
    }
  }


  /**
   * Gives the stream type byte written into the esds decoder config descriptor; only VIDEO and
   * AUDIO are accepted, and anything else throws.
   */
  private static byte getMediaTypeCode(MediaType mediaType) {
    byte mediaTypeCode;
    switch (mediaType) {
      case VIDEO:
        mediaTypeCode = 17;
        break;
      case AUDIO:
        mediaTypeCode = 21;
        break;
      default:
        throw new IllegalArgumentException("unsupported mediaType " + mediaType);
    }
    return mediaTypeCode;
  }

  /**
   * Gives the object type indication byte for the esds descriptor; only H264, MPEG4 and AAC are
   * mapped, and other codecs throw.
   */
  private static byte getCodecCode(Codec codec) {
    byte codecCode;
    if (Codec.H264 == codec) {
      codecCode = 33;
    } else if (Codec.MPEG4 == codec) {
      codecCode = 32;
    } else if (Codec.AAC == codec) {
      codecCode = 64;
    } else {
      throw new IllegalArgumentException("unsupported codec " + codec);
    }
    return codecCode;
  }

  /**
   * Writes an esds descriptor chain into a big-endian direct buffer: tag 3 with the ES id and
   * priority, tag 4 with type, buffer size and bitrates, tag 5 with the decoder config bytes, and
   * tag 6 with a single SL config byte. Each header takes 5 bytes, so the total is 8 + 18 + (5 +
   * n) + 6 = 37 + n bytes for an n-byte config. This matches the 32 + n + 5 capacity exactly.
   */
  static private ByteBuffer buildEsdsDescriptor(int trackId, DecoderConfigBlock config, byte oti, byte streamType, int max, int average) {
    int configLength = config.getLength();

    ByteBuffer data = ByteBuffer.allocateDirect(32 + configLength + 5).order(ByteOrder.BIG_ENDIAN);
    // The SL config payload is one byte, and slConfigLen + 4 adds the 5-byte tag-6 header that
    // follows it.
    byte slConfigLen = (byte) 1;
    writeDescriptorHeader(data, (byte) 3, 27 + configLength + (slConfigLen + 4));
    data.putShort((short) trackId); // ES_ID (16bit)
    data.put((byte) 0); // Stream priority (8bit)
    writeDescriptorHeader(data, (byte) 4, 13 + configLength + (slConfigLen + 4));
    data.put(oti); // object type indication
    data.put(streamType);
    data.put((byte) 0); // Buffer size
    data.put((byte) 0); // Buffer size
    data.put((byte) 0); // Buffer size
    // The larger of the two values is written as the maximum, so a maximum below the average
    // cannot be stored.
    data.putInt(Math.max(max, average)); // Maximum bitrate
    data.putInt(average); // Average bitrate
    writeDescriptorHeader(data, (byte) 5, configLength);
    data.put(config.getBuffer());

    // SLConfig descriptor
    writeDescriptorHeader(data, (byte) 6, 1);
    data.put((byte) 2);
    return data;
  }

  /**
   * Writes a one-byte tag followed by a fixed four-byte size. The first three bytes carry the
   * higher 7-bit groups with the continuation bit set, and the last holds the low 7 bits. For
   * example, size 200 gives 0x80, 0x80, 0x81, 0x48.
   */
  static private void writeDescriptorHeader(ByteBuffer buf, byte tag, int size) {
    buf.put(tag);
    int e;
    for (e = 3; e > 0; e--) {
      buf.put((byte) (0x80 | (size >> (7 * e))));
    } // always writes the size in four bytes
    buf.put((byte) (size & 0x7F));
  }


  /**
   * Each quality field equal to -1 counts as unset and is skipped, as is a null vendor. A null
   * QualityInfo writes nothing.
   */
  public static void setQualityExtensions(CFMutableDictionary extensions, QualityInfo qualityInfo) {
    if (qualityInfo != null) {
      if (qualityInfo.getSpatialQuality() != -1) {
        extensions.setValue((CFType) CMFormatDescription.Extension_SpatialQuality.get(), qualityInfo.getSpatialQuality());
      }
      if (qualityInfo.getTemporalQuality() != -1) {
        extensions.setValue((CFType) CMFormatDescription.Extension_TemporalQuality.get(), qualityInfo.getTemporalQuality());
      }
      if (qualityInfo.getRevisionLevel() != -1) {
        extensions.setValue((CFType) CMFormatDescription.Extension_RevisionLevel.get(), qualityInfo.getRevisionLevel());
      }
      if (qualityInfo.getVersion() != -1) {
        extensions.setValue((CFType) CMFormatDescription.Extension_Version.get(), qualityInfo.getVersion());
      }
      String vendor = qualityInfo.getVendor();
      if (vendor != null) {
        extensions.setValue(CMFormatDescription.Extension_Vendor.get(), vendor);
      }
    }
  }

  /**
   * Stores the horizontal and vertical spacing in a nested dictionary under the pixel aspect ratio
   * key; a null ratio leaves the extensions unchanged.
   */
  public static void setPixelAspectRatio(CFMutableDictionary extensions, AspectRatio ratio) {
    if (ratio == null) {
      return;
    }

    CFMutableDictionary aspectRatioExtensions = CFMutableDictionary.create();
    aspectRatioExtensions.setValue((CFType) CMFormatDescription.PixelAspectRatioHorizontalSpacing.get(), ratio.getHorizontalSpacing());
    aspectRatioExtensions.setValue((CFType) CMFormatDescription.PixelAspectRatioVerticalSpacing.get(), ratio.getVerticalSpacing());

    extensions.setValue((CFType) CMFormatDescription.Extension_PixelAspectRatio.get(), aspectRatioExtensions);
    // The nested dictionary's own reference is dropped once it has been stored in the outer
    // extensions.
    aspectRatioExtensions.release();
  }


  /**
   * The clean aperture is taken from the CleanAperture dimensions and offsets, and nothing is written
   * when it is null.
   */
  private static void setCleanAperture(CFMutableDictionary extensions, CleanAperture hdrInfo) {
    // The four dimensions and offsets go into a nested dictionary that is stored under the clean
    // aperture key and then released.
    if (hdrInfo == null) {
      return;
    }
    CFMutableDictionary cleanApertureExtensions = CFMutableDictionary.create();
    cleanApertureExtensions.setValue((CFType) CMFormatDescription.CleanApertureWidth.get(), hdrInfo.getWidth());
    cleanApertureExtensions.setValue((CFType) CMFormatDescription.CleanApertureHeight.get(), hdrInfo.getHeight());
    cleanApertureExtensions.setValue((CFType) CMFormatDescription.CleanApertureVerticalOffset.get(), hdrInfo.getVerticalOffset());
    cleanApertureExtensions.setValue((CFType) CMFormatDescription.CleanApertureHorizontalOffset.get(), hdrInfo.getHorizontalOffset());
    extensions.setValue((CFType) CMFormatDescription.Extension_CleanAperture.get(), cleanApertureExtensions);
    cleanApertureExtensions.release();
  }


  /**
   * BT470BG and SMPTE170M both map to the ITU-R 601-4 matrix. Color matrices not listed write no
   * YCbCr matrix key.
   */
  public static void setYCbCrMatrix(CFMutableDictionary extensions, ColorMatrix colorMatrix) {
    if (colorMatrix == null) {
      return;
    }
    switch (colorMatrix) {
      case BT_709:
        extensions.setValue((CFType) CMFormatDescription.Extension_YCbCrMatrix.get(), CMFormatDescription.YCbCrMatrix_ITU_R_709_2.get());
        break;
      case SMPTE240M:
        extensions.setValue((CFType) CMFormatDescription.Extension_YCbCrMatrix.get(), CMFormatDescription.YCbCrMatrix_SMPTE_240M_1995.get());
        break;
      case BT470BG:
      case SMPTE170M:
        extensions.setValue((CFType) CMFormatDescription.Extension_YCbCrMatrix.get(), CMFormatDescription.YCbCrMatrix_ITU_R_601_4.get());
        break;
    }
  }

  /**
   * BT_709 and SMPTE170M both map to the ITU-R 709-2 transfer function. Other color spaces add no
   * transfer function key.
   */
  public static void setTransferFunction(CFMutableDictionary extensions, ColorSpace colorSpace) {
    if (colorSpace == null) {
      return;
    }
    switch (colorSpace) {
      case BT_709:
      case SMPTE170M:
        extensions.setValue((CFType) CMFormatDescription.Extension_TransferFunction.get(), CMFormatDescription.TransferFunction_ITU_R_709_2.get());
        break;

      case SMPTE240M:
        extensions.setValue((CFType) CMFormatDescription.Extension_TransferFunction.get(), CMFormatDescription.TransferFunction_SMPTE_240M_1995.get());
        break;
    }
  }

  /**
   * Only BT_709 primaries are written; any other value leaves the color primaries key absent.
   */
  public static void setColorPrimaries(CFMutableDictionary extensions, ColorPrimaries colorPrimaries) {
    if (colorPrimaries == null) {
      return;
    }
    switch (colorPrimaries) {
      case BT_709:
        extensions.setValue((CFType) CMFormatDescription.Extension_ColorPrimaries.get(), CMFormatDescription.ColorPrimaries_ITU_R_709_2.get());
        break;
    }
  }


  /**
   * A null time fails the Preconditions check with a NullPointerException. The invalid, indefinite
   * and infinite flags are checked before the numeric value, so those special times never turn
   * into tick counts; any other time becomes its value in ticks of its timescale.
   */
  public static Timestamp2 fromCMTime(CMTime time) {
    Preconditions.checkNotNull(time, "cmTime is null");
    if (time.isInvalid()) {
      return Timestamp2.INVALID;
    }
    if (time.isIndefinite()) {
      return Timestamp2.INDEFINITE;
    }
    if (time.isPosInfinity()) {
      return Timestamp2.POSITIVE_INFINITY;
    }
    if (time.isNegInfinity()) {
      return Timestamp2.NEGATIVE_INFINITY;
    }
    return Timestamp2.ofTicks(time.value.longValue(), time.timescale);
  }

  /**
   * A valid timestamp becomes ticks times the time base numerator over its timescale; for example,
   * 3 ticks at 1001/30000 give the value 3003 with timescale 30000. LongMath.checkedMultiply
   * throws ArithmeticException on overflow instead of wrapping. Invalid and unmatched timestamps
   * fall through to kCMTimeInvalid.
   */
  public static CMTime toCMTime(Timestamp2 timestamp) {
    if (timestamp.isValid()) {
      return CMTime.make(LongMath.checkedMultiply(timestamp.ticks, timestamp.timebase.getNumerator()), timestamp.timebase.getTimescale());
    }
    if (timestamp.isPositiveInfinity()) {
      return CMTime.kCMTimePositiveInfinity.get();
    }
    if (timestamp.isNegativeInfinity()) {
      return CMTime.kCMTimeNegativeInfinity.get();
    }
    if (timestamp.isIndefinite()) {
      return CMTime.kCMTimeIndefinite.get();
    }
    return CMTime.kCMTimeInvalid.get();
  }


}

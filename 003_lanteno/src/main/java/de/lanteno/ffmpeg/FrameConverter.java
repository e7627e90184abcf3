/*
 * Converts between the program's MediaBuffer frames and ffmpeg AVFrame structures. toAVFrame
 * allocates an AVFrame and branches on the buffer's media type. Video fields come from
 * FrameParameters and VideoStream metadata, audio fields from AudioStream metadata. In both cases
 * the frame's data slots are pointed at the buffer's ByteBuffers through native pointers.
 * toByteBuffers goes the other way, wrapping a frame's plane pointers as ByteBuffers of a given
 * size.
 */
package de.lanteno.ffmpeg;

import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPictureType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FrameConverter {
   /**
    * Returns null for a null buffer. Audio and video buffers get a freshly allocated frame, and
    * any other media type throws IllegalArgumentException after the allocation.
    */
   public static AVFrame toAVFrame(MediaBuffer frame) {
      AVFrame avframe = null;
      if(frame == null){
         return null;
      }else {
         avframe = AVFrame.alloc();
         if(MediaType.AUDIO == frame.getMediaType()) {
            fillAudioFrame(frame, avframe);
         }else if(MediaType.VIDEO == frame.getMediaType()){
            fillVideoFrame(frame, avframe);
         }else {
            throw new IllegalArgumentException("Unsupported media type "+frame.getMediaType());
         }
         return avframe;
      }
   }

   /**
    * Expects FrameParameters metadata and Stream2 metadata that is a VideoStream; any other stream
    * type fails the cast.
    */
   private static AVFrame fillVideoFrame(MediaBuffer frame, AVFrame avframe) {
      FrameParameters videoFrame = frame.getMetadata(FrameParameters.class);
      VideoStream videoTrack = (VideoStream) frame.getMetadata(Stream2.class);
      avframe.quality(1);
      // An invalid timestamp is written as ffmpeg's no-PTS marker instead of a tick count.
      if(frame.getPts().isValid()) {
         avframe.pts(frame.getPts().ticks);
      }else{
         avframe.pts(AVUtilLib.noPtsValue);
      }
      avframe.width(videoFrame.getWidth());
      avframe.height(videoFrame.getHeight());
      avframe.format(AVPixelFormat.fromPixelFormat(videoFrame.getPixelFormat()).value());
      AVRational ratio = AVRational.createFromRational(videoFrame.getSampleAspectRatio());
      // The temporary rational struct is freed in finally, whether or not setting the ratio
      // throws.
      try {
         avframe.sample_aspect_ratio(ratio);
      }finally{
         STDLib.freeStruct(ratio);
      }
      avframe.color_range(AVColorRange.fromColorRange(videoTrack.getColorRange()));
      avframe.color_primaries(AVColorPrimaries.fromColorPrimaries(videoTrack.getColorPrimaries()));
      avframe.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(videoTrack.getColorTransfer()));
      avframe.colorspace(AVColorSpace.fromColorMatrix(videoTrack.getColorMatrix()));
      // Any scan type other than PROGRESSIVE counts as interlaced. top_field_first is 1 only for
      // INTERLACED_TOP_FIELD_FIRST, and every other interlaced type gets 0.
      boolean interlaced = videoTrack.getScanType() != ScanType.PROGRESSIVE;
      avframe.interlaced_frame(interlaced ? 1 : 0);
      avframe.top_field_first(interlaced && videoTrack.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST ? 1 : 0);
      if(videoFrame.getFrameType() != null){
         // Converts between the two frame-type enums by constant name, so a name missing from the
         // target enum makes valueOf throw IllegalArgumentException.
         avframe.pict_type(AVPictureType.fromVideoFrameType(de.lanteno.media.av.stream.FrameType.valueOf(videoFrame.getFrameType().name())));
      }
      // Planar formats use one plane per component and other formats a single plane; for example,
      // a planar format with three components fills slots 0 to 2.
      int planeCount = videoFrame.getPixelFormat().isPlanar() ? videoFrame.getPixelFormat().getComponentCount() : 1;

      int[] lineSizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
      de.lanteno.jni.Pointer[] pointers = new de.lanteno.jni.Pointer[AVFrame.AV_NUM_DATA_POINTERS];

      // Planes with a stride of 0 are skipped, leaving their line size at 0 and their pointer
      // null; slots beyond planeCount stay empty too.
      for (int i = 0; i < planeCount; i++) {
         int lineSize = videoFrame.getStride(i);
         if(lineSize != 0){
            lineSizes[i] = lineSize;
            pointers[i] = de.lanteno.jni.Pointer.fromByteBuffer(frame.getBuffer(i));
         }
      }
      avframe.linesize(lineSizes);
      avframe.data(pointers);
      return avframe;
   }

   private static AVFrame fillAudioFrame(MediaBuffer frame, AVFrame avframe) {
      AudioStream audioStream = (AudioStream) frame.getMetadata(Stream2.class);
      if(frame.getPts().isValid()) {
         avframe.pts(frame.getPts().ticks);
      }else{
         avframe.pts(AVUtilLib.noPtsValue);
      }
      avframe.sample_rate(audioStream.getSampleRate());
      avframe.ch_layout().fromAudioChannelLayout(MediaFormat.fromId(ChannelLayout.toMask(audioStream.getChannelLayout())));
      avframe.format(AVSampleFormat.fromSampleFormat(audioStream.getSampleFormat()).value());
      // The first buffer's limit becomes the line size of plane 0 only; the other line sizes stay
      // 0.
      int lineSize = frame.getBuffer(0).limit(); // PlaneBufferSizeInBytes
      int[] lineSizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
      lineSizes[0] = lineSize;
      avframe.linesize(lineSizes);

      ChunkIndex chunks = frame.findMetadata(ChunkIndex.class);
      // A ChunkIndex reporting more than one sample supplies the count directly; otherwise the
      // count is derived from the byte size below.
      int nbSamples = chunks != null ? (int) chunks.getNumSamples() : 0;
      if(nbSamples <= 1){
         // Example: interleaved 16-bit stereo in 4096 bytes gives 4096 / 2 channels = 2048 bytes,
         // then / 2 bytes per sample = 1024 samples. A planar 32-bit plane of 4096 bytes gives
         // 1024 directly. Integer division drops any remainder.
         int bufferSize = lineSize;
         if(!audioStream.getSampleFormat().isPlanar()){ // an interleaved buffer holds the samples of all channels
            bufferSize = bufferSize / audioStream.getChannelLayout().getChannelCount();
         }
         nbSamples = bufferSize / (audioStream.getSampleFormat().getBitWidth()/8);
      }

      avframe.nb_samples(nbSamples);

      ByteBuffer[] buffers = frame.getBuffers();

      de.lanteno.jni.Pointer[] pointers = new de.lanteno.jni.Pointer[AVFrame.AV_NUM_DATA_POINTERS];
      // Allocates one native pointer slot per buffer with av_malloc, so buffers beyond the fixed
      // data array stay reachable.
      PPointer<Byte> extendedData = AVUtilLib.av_malloc(buffers.length * Library.pointerSize).asPPointer(Byte.class);
      for (int i = 0; i < buffers.length; i++) {
         de.lanteno.jni.Pointer pointer = de.lanteno.jni.Pointer.fromByteBuffer(buffers[i]);
         // Only the first eight buffers also go into data; every buffer is stored in
         // extended_data.
         if(i < 8){
            pointers[i] = pointer;
         }
         extendedData.set(i, pointer);
      }
      avframe.data(pointers);
      avframe.extended_data(extendedData);
      return avframe;
   }

   /**
    * Wraps the first channels planes as ByteBuffers of size bytes each. It reads extended_data
    * when present and the fixed data array otherwise, so channels must not exceed the number of
    * planes the frame holds.
    */
   public static List<ByteBuffer> toByteBuffers(AVFrame avframe, int channels, long size){
      List<ByteBuffer> buffers = new ArrayList<>();
      PPointer<Byte> extendedData = avframe.extended_data();
      if(extendedData == null) {
         de.lanteno.jni.Pointer[] data = avframe.data();
         for (int i = 0; i < channels; i++) {
            buffers.add(data[i].asByteBuffer(size));
         }
      }else {
         for (int i = 0; i < channels; i++) {
            buffers.add(((de.lanteno.jni.Pointer) extendedData.get(i)).asByteBuffer(size));
         }
      }
      return buffers;
   }
}

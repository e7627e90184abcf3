/*
 * Lists libavcodec's packet side data kinds. value() returns each constant's native integer, and
 * fromValue maps a native integer back to the constant by passing it with values() to
 * JNI.enumFromValue. AVPacket.addSideData passes these types to av_packet_add_side_data, and
 * AVPacketSideData.type reads them back.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "libavcodec/avcodec.h")
public enum AVPacketSideDataType implements IntEnum<AVPacketSideDataType>
{
  AV_PKT_DATA_PALETTE,

  AV_PKT_DATA_NEW_EXTRADATA,

  AV_PKT_DATA_PARAM_CHANGE,

  AV_PKT_DATA_H263_MB_INFO,

  AV_PKT_DATA_REPLAYGAIN,

  AV_PKT_DATA_DISPLAYMATRIX,

  AV_PKT_DATA_STEREO3D,

  AV_PKT_DATA_AUDIO_SERVICE_TYPE,

  AV_PKT_DATA_QUALITY_STATS,

  AV_PKT_DATA_FALLBACK_TRACK,

  AV_PKT_DATA_CPB_PROPERTIES,

  AV_PKT_DATA_SKIP_SAMPLES,

  AV_PKT_DATA_JP_DUALMONO,

  AV_PKT_DATA_STRINGS_METADATA,

  AV_PKT_DATA_SUBTITLE_POSITION,

  AV_PKT_DATA_MATROSKA_BLOCKADDITIONAL,

  AV_PKT_DATA_WEBVTT_IDENTIFIER,

  AV_PKT_DATA_WEBVTT_SETTINGS,

  AV_PKT_DATA_METADATA_UPDATE,

  AV_PKT_DATA_MPEGTS_STREAM_ID,

  AV_PKT_DATA_MASTERING_DISPLAY_METADATA;

  @Override
  public native int value();

  public static AVPacketSideDataType fromValue(int value)
  {
    return JNI.enumFromValue(value, values());
  }
}

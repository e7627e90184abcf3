package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;

public class FFmpeg {

  /**
   * Registers libavformat's muxers and demuxers; run it before any format lookup.
   */
  public static void initialize() {
    AVFormatLib.av_register_all();
  }

}

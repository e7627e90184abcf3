package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;

public class FFmpeg {

  /**
   * Loads the FFmpeg libraries; run it before any format lookup. The libraries register their
   * muxers and demuxers themselves.
   */
  public static void initialize() {
    FFmpegLibrary.getLibraryPrefix();
  }

}

package de.lanteno.ffmpeg.pipeline;

/**
 * The source filter an FFmpeg filter graph starts with for a stream: its name (such as "buffer"
 * or "abuffer") and the argument string that describes the stream to it.
 */
public interface FilterConfig<S> {

    String getName();

    String getArguments(S stream);
}

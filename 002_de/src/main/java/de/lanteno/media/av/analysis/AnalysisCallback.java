/*
 * Receives each analyzed packet, video frame and audio frame. Returning false from the packet or
 * video hook ends the analysis.
 */
package de.lanteno.media.av.analysis;

public interface AnalysisCallback
{
    boolean onPacketAnalyzed(Packet packet);
    boolean onVideoFrameAnalyzed(VideoFrame videoFrame);
    boolean onAudioFrameAnalyzed(AudioSample audioFrame);
}

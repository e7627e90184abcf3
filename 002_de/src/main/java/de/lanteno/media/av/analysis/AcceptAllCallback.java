/*
 * Implements every AnalysisCallback hook by returning true, so the packet and video-frame
 * callbacks never set the analyzer's terminated flag.
 */
package de.lanteno.media.av.analysis;

public class AcceptAllCallback implements AnalysisCallback
{
    @Override
    public boolean onPacketAnalyzed(Packet packet)
    {
        return true;
    }

    @Override
    public boolean onVideoFrameAnalyzed(VideoFrame videoFrame)
    {
        return true;
    }

    @Override
    public boolean onAudioFrameAnalyzed(AudioSample audioFrame)
    {
        return true;
    }
}

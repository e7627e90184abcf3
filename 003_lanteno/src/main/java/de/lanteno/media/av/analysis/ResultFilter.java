/*
 * Decides whether an analysed packet, video frame or audio frame matches.
 */
package de.lanteno.media.av.analysis;

public interface ResultFilter {
    boolean matches(MediaAnalysis.Packet pkt);
    boolean matches(MediaAnalysis.VideoFrame frame);
    boolean matches(MediaAnalysis.AudioFrame frame);
}

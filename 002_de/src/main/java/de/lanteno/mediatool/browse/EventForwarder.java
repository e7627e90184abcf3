/*
 * Relays analysis callbacks to a FramePublisher: packets, video frames and audio frames each go to
 * the owner's publish method, and every callback returns true whatever publish does.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.analysis.AcceptAllCallback;
import de.lanteno.media.av.analysis.AudioFrame;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.VideoFrame;

class EventForwarder extends AcceptAllCallback {

	final FramePublisher owner;

	EventForwarder(FramePublisher owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPacketAnalyzed(Packet packet) {
		owner.publish(packet);
		return true;
	}

	@Override
	public boolean onVideoFrameAnalyzed(VideoFrame frame) {
		owner.publish(frame);
		return true;
	}

	@Override
	public boolean onAudioFrameAnalyzed(AudioFrame frame) {
		owner.publish(frame);
		return true;
	}
}

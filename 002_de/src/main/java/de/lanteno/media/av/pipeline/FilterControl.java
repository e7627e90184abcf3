/*
 * Declares a disposable NoConfigElement filter that reports its container format and a FileSource
 * delay attribute, applies actions at timestamps to tracks, and manages the tracks it holds.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.base.Disposable;
import de.lanteno.io.FileSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.attribute.Attribute2;

public interface FilterControl extends Disposable, NoConfigElement {

	MediaContainer getStreamFormat();

	Attribute2<FileSource> getDelay();

	void applyAction(Timestamp2 timestamp, MediaTrack stream);

	void getQueue(MediaTrack stream);

	void removeStream(MediaTrack stream);

	boolean hasStream(MediaTrack stream);
}

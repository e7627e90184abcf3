/*
 * A base filter that leaves the track unchanged and returns each input buffer retained. It also
 * provides a helper that loads a classpath resource as text.
 */
package de.lanteno.media.player.filter;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.resource.Resource;
import de.lanteno.resource.ResourceLoader;

import java.io.IOException;

public abstract class PassthroughBase implements FrameFilter {

	public static final String readResource(String relativePath) {
		Resource resource = ResourceLoader.find(PassthroughBase.class.getClassLoader(), relativePath);

		try {
			// new String without a charset decodes the bytes with the platform default charset.
			return new String(ResourceLoader.readBytes(resource));
		}
		catch (IOException e) {
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public VideoTrack configure(VideoTrack track) {
		return track;
	}

	@Override
	public MediaBuffer process(MediaBuffer input) {
		// passes the input through unchanged
		return input.retain();
	}

	@Override
	public void dispose() {
		// nothing to do
	}

}

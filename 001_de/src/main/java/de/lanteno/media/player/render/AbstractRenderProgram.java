/*
 * Base render stage that leaves the stream description unchanged, forwards each buffer with an
 * extra retain and does nothing on dispose; subclasses override only the steps they change.
 */
package de.lanteno.media.player.render;

import de.lanteno.content.ByteSource;
import de.lanteno.content.ByteSources;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.VideoStream;

import java.io.IOException;

public abstract class AbstractRenderProgram implements RenderStage {

	@Override
	public VideoStream render(VideoStream stream) {
		return stream;
	}

	@Override
	public MediaBuffer renderBuffer(MediaBuffer buffer) {
		// The extra retain balances the release the pipeline performs on every stage input after
		// this call.
		return buffer.retain();
	}

	@Override
	public void dispose() {
		/* NOP */
	}

	/**
	 * Reads a classpath resource through this class's loader and decodes it with the platform
	 * default charset; any failure is rethrown unchecked.
	 */
	public static final String loadResource(String resourcePath) {
		ByteSource res = ByteSources.fromResource(AbstractRenderProgram.class.getClassLoader(), resourcePath);
		try {
			return new String(ByteSources.readBytes(res));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

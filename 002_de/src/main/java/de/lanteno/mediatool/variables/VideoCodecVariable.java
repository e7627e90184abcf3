/*
 * Stream variable whose value is the video track's codec id, returned as is with no formatting.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.VideoTrack;

import java.util.Set;

final class VideoCodecVariable extends StreamVariable {

	VideoCodecVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}
	
	@Override
	protected Object extractStream(VideoTrack stream) {
		return stream.getCodecId(); 
	}
}

package de.lanteno.media.components.transcode;

/** The preset's output channel count; LIKE_SOURCE keeps the source's channels. */
public enum ChannelCountOption {

	LIKE_SOURCE;

	public int resolve(int sourceCount) {
		return sourceCount;
	}
}

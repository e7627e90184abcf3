/*
 * Pairs a muxer MediaOption with the file extension for its output, both required to be non-null,
 * and gives the pair value semantics through equals and hashCode over both fields.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaOption;

/**
 * Combination of muxer and corresponding file extension.
 *
 */
public class MuxerOption {

	private final MediaOption muxer;

	private final String fileExtension;

	public MuxerOption(MediaOption muxer, String fileExtension) {
		Preconditions.checkNotNull(muxer, "Muxer must not be null");
		Preconditions.checkNotNull(fileExtension, "File extension must not be null");
		this.muxer = muxer;
		this.fileExtension = fileExtension;
	}

	/**
	 * Takes the first of the muxer's aliases as the extension. The muxer is dereferenced before
	 * the other constructor's null check runs, so a null muxer fails here with a plain
	 * NullPointerException instead of the checkNotNull message.
	 */
	public MuxerOption(MediaOption muxer) {
		this(muxer, muxer.getAliases().get(0));
	}

	public MediaOption getMuxer() {
		return muxer;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MuxerOption that = (MuxerOption) o;

		if (!muxer.equals(that.muxer)) return false;
		return fileExtension.equals(that.fileExtension);
	}

	@Override
	public int hashCode() {
		int result = muxer.hashCode();
		result = 31 * result + fileExtension.hashCode();
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MuxerOption{");
		sb.append("muxer=").append(muxer);
		sb.append(", fileExtension='").append(fileExtension).append('\'');
		sb.append('}');
		return sb.toString();
	}
}

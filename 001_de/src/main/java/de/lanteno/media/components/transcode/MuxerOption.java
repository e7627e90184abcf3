package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaOption;

/**
 * Immutable pair of a muxer descriptor and a file extension. Both are non-null, and both take part
 * in equals and hashCode.
 */
public class MuxerOption {

	private final MediaOption muxer;
	private final String fileExtension;

	/**
	 * Creates a muxer option with the specified muxer and file extension.
	 * 
	 * @param muxer
	 * @param fileExtension
	 */
	public MuxerOption(MediaOption muxer, String fileExtension) {
		Preconditions.checkNotNull(muxer, "Muxer must not be null");
		Preconditions.checkNotNull(fileExtension, "File extension must not be null");
		this.muxer = muxer;
		this.fileExtension = fileExtension;
	}

	/**
	 * Creates a muxer option using the first name of the muxer as file
	 * extension.
	 *
	 * @param muxer
	 */
	public MuxerOption(MediaOption muxer) {
		// A null muxer fails here with NullPointerException before the other constructor's check
		// runs. getAliases() must have at least one entry, and that first entry is cast to String.
		this(muxer, muxer.getAliases().get(0));
	}

	/**
	 * @return the muxer
	 */
	public MediaOption getMuxer() {
		return muxer;
	}

	/**
	 * @return the fileExtension
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MuxerOption that = (MuxerOption) o;

		if (!muxer.equals(that.muxer))
			return false;
		// The extension comparison is case-sensitive.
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

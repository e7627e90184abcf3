/*
 * Holds a file's URL, modification date and size. The constructor is package-private, so only this
 * package creates instances.
 */
package de.lanteno.media.components.metadata;

import java.net.URL;
import java.util.Date;

public class FileInfo {

	private final URL url;
	private final Date modified;
	private final long size;

	FileInfo(final URL url, final Date modified, final long size) {
		this.url = url;
		this.modified = modified;
		this.size = size;
	}

	public URL getUrl() {
		return url;
	}

	public Date getModified() {
		return modified;
	}

	public long getSize() {
		return size;
	}

}

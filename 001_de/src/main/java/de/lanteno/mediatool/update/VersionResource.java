/*
 * Data holder for the latest-version service response, with a no-argument constructor and setters
 * for mapping. UpdateMessageAction reads its version and release date, and BuyUpdateDialog reads
 * its version.
 */
package de.lanteno.mediatool.update;

import de.lanteno.base.Version;
import de.lanteno.media.components.http.RestResource;

import java.time.OffsetDateTime;

@RestResource
public class VersionResource {

	private Version version;

	private OffsetDateTime releaseDate;

	private String downloadUrl;

	public VersionResource() {
	}

	public Version getVersion() {
		return this.version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public OffsetDateTime getReleaseDate() {
		return this.releaseDate;
	}

	public void setReleaseDate(OffsetDateTime releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}

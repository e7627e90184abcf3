/*
 * Holds one downloadable update archive from the feed: its URL, length, DSA signature and base
 * version. Each setter returns this so calls can be chained. baseVersion is left null unless the
 * enclosure names the version it is a delta from.
 */
package de.lanteno.mediatool.update;

public class UpdateArchive {

	private String url;
	private VersionString baseVersion;
	private String dsaSignature;
	private Long length;

	public String getUrl() {
		return url;
	}

	public UpdateArchive setUrl(String url) {
		this.url = url;
		return this;
	}

	public VersionString getBaseVersion() {
		return baseVersion;
	}

	public UpdateArchive setBaseVersion(VersionString baseVersion) {
		this.baseVersion = baseVersion;
		return this;
	}

	public String getDsaSignature() {
		return dsaSignature;
	}

	public UpdateArchive setDsaSignature(String dsaSignature) {
		this.dsaSignature = dsaSignature;
		return this;
	}

	public Long getLength() {
		return length;
	}

	public UpdateArchive setLength(Long length) {
		this.length = length;
		return this;
	}
}

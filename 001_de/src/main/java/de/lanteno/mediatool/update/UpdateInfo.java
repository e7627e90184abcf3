/*
 * Collects what the update feed says about one release: versions, release date, notes link, target
 * OS, minimum system version, the full archive and any delta archives. Setters return this for
 * chaining.
 */
package de.lanteno.mediatool.update;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class UpdateInfo {

	private List<UpdateArchive> deltas;
	private String releaseNotesLink;
	private LocalDate releaseDate;
	private VersionString shortVersion;
	private VersionString version;
	private OperatingSystem os;
	private String minimumSystemVersion;
	private UpdateArchive enclosure;

	public String getReleaseNotesLink() {
		return releaseNotesLink;
	}

	public UpdateInfo setReleaseNotesLink(String releaseNotesLink) {
		this.releaseNotesLink = releaseNotesLink;
		return this;
	}

	public LocalDate getReleaseDate() {
		return releaseDate;
	}

	public UpdateInfo setReleaseDate(LocalDate releaseDate) {
		this.releaseDate = releaseDate;
		return this;
	}

	public VersionString getShortVersion() {
		return shortVersion;
	}

	public UpdateInfo setShortVersion(VersionString shortVersion) {
		this.shortVersion = shortVersion;
		return this;
	}

	public VersionString getVersion() {
		return version;
	}

	public UpdateInfo setVersion(VersionString version) {
		this.version = version;
		return this;
	}

	public OperatingSystem getOs() {
		return os;
	}

	public UpdateInfo setOs(OperatingSystem os) {
		this.os = os;
		return this;
	}

	public String getMinimumSystemVersion() {
		return minimumSystemVersion;
	}

	public UpdateInfo setMinimumSystemVersion(String minimumSystemVersion) {
		this.minimumSystemVersion = minimumSystemVersion;
		return this;
	}

	public UpdateArchive getEnclosure() {
		return enclosure;
	}

	public UpdateInfo setEnclosure(UpdateArchive enclosure) {
		this.enclosure = enclosure;
		return this;
	}

	@Nonnull
	public List<UpdateArchive> getDeltas() {
		// Never returns null. With no deltas set, a fresh empty list is returned, and adding to it
		// does not change this object. Otherwise the stored list itself is returned.
		return deltas != null ? deltas : new ArrayList<>();
	}

	public UpdateInfo setDeltas(List<UpdateArchive> deltas) {
		this.deltas = deltas;
		return this;
	}

	/**
	 * Creates the list on the first add. If setDeltas supplied a list, the delta is added to that
	 * same list object.
	 */
	public UpdateInfo addDelta(UpdateArchive delta) {
		if (this.deltas == null) {
			deltas = new ArrayList<>();
		}
		deltas.add(delta);
		return this;
	}
}

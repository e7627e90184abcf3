/*
 * Collects a presenter provider, an owner window, files, settings and a pattern for a
 * FileNamingRequest paired with FileNamingRequestView. The provider is fixed at construction. The
 * rest are set through setters that return this, so a request fits one chained expression such as
 * setFiles(files).setOwner(window).setPattern(pattern).
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.MediaEntry;
import de.lanteno.mvp.MvpBuilder;
import de.lanteno.mvp.Provided;

import java.awt.Window;
import java.util.List;

public class FileNamingRequestBuilder extends MvpBuilder<FileNamingRequest, FileNamingRequestView> {

	private @Provided FileNamingPresenterProvider provider;
	private @Provided List<MediaEntry> files;
	private @Provided Window owner;
	private @Provided FileNamingSettings settings;
	private @Provided String pattern;

	public FileNamingRequestBuilder(FileNamingPresenterProvider provider) {
		super(FileNamingRequest.class, FileNamingRequestView.class);
		this.provider = provider;
	}

	public FileNamingRequestBuilder setFiles(List<MediaEntry> files) {
		this.files = files;
		return this;
	}

	public FileNamingRequestBuilder setOwner(Window owner) {
		this.owner = owner;
		return this;
	}

	public FileNamingRequestBuilder setSettings(FileNamingSettings settings) {
		this.settings = settings;
		return this;
	}

	public FileNamingRequestBuilder setPattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

}

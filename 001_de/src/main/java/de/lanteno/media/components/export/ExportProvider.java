/*
 * Holds the target file and the item to export, and exposes the item's settings as extraction
 * options through a new view made on each asListener call.
 */
package de.lanteno.media.components.export;

import de.lanteno.media.components.metadata.ExtractionOptions;
import de.lanteno.media.components.metadata.MediaListener;

import java.io.File;

public abstract class ExportProvider<T extends ExportItem> implements MediaListener<Void> {

	private File file;
	/**
	 * Package-private so the view can read the current item directly; it must be set before the
	 * view is queried.
	 */
	T item;
	
	public void setFile(File file) {
		this.file = file;
	}
	
	protected File getFile() {
		return file;
	}
	
	public void setItem(T item) {
		this.item = item;
	}
	
	protected T getItem() {
		return item;
	}
	
	@Override
	public ExtractionOptions asListener() {
		return new ExportProviderView(this);
	}
}

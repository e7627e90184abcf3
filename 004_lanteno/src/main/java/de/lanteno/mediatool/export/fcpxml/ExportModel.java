/*
 * Holds every FCPXML export option as an observable JavaFX property that an editor can bind to,
 * and converts to and from ExportConfig. applySettings copies a config into the properties, and
 * toSettings reads their current values back into a new config. Both methods cover the same
 * fifteen values, so an option added to one must be added to the other.
 */
package de.lanteno.mediatool.export.fcpxml;

import de.lanteno.apple.media.export.ExportFormat;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.fcpexport.ExportConfig;
import de.lanteno.model.ResourcePath;

import java.io.File;
import java.sql.Date;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ExportModel {

	/**
	 * Built once when the class is loaded, so the date part is the load day, printed by
	 * java.sql.Date in year-month-day form.
	 */
	static final String DEFAULT_NAME = "Kyno Export " + new Date(System.currentTimeMillis());

	// output location
	private final SimpleObjectProperty<File> library = new SimpleObjectProperty<>();

	// export target settings
	private final SimpleStringProperty eventName = new SimpleStringProperty();
	private final SimpleObjectProperty<ExportFormat> exportFormat = new SimpleObjectProperty<>();

	// asset export settings
	private final SimpleBooleanProperty copyAssets = new SimpleBooleanProperty();
	private final SimpleBooleanProperty includeRejected = new SimpleBooleanProperty();
	private final SimpleBooleanProperty useRelativePaths = new SimpleBooleanProperty();
	private final SimpleObjectProperty<ResourcePath> relativeBase = new SimpleObjectProperty<>();

	// keywords
	private final SimpleBooleanProperty keywordsFromTags = new SimpleBooleanProperty();
	private final SimpleBooleanProperty keywordsFromSubclips = new SimpleBooleanProperty();
	private final SimpleBooleanProperty keywordsFromFolders = new SimpleBooleanProperty();
	private final SimpleObjectProperty<ResourcePath> keywordsFromFoldersRoot = new SimpleObjectProperty<>();

	// favorites
	private final SimpleBooleanProperty favoritesFromSubclips = new SimpleBooleanProperty();
	private final SimpleBooleanProperty favoritesFromInOut = new SimpleBooleanProperty();
	private final SimpleBooleanProperty favoritesFromRating = new SimpleBooleanProperty();
	private final SimpleObjectProperty<Rating> favoritesMinRating = new SimpleObjectProperty<>();

	/**
	 * Package-private: instances are created only within this package.
	 */
	ExportModel() {
		// pkg private
	}

	/**
	 * Getters return the live property objects, not copies, so setting or binding through them
	 * changes what toSettings returns.
	 */
	SimpleObjectProperty<File> getLibrary() {
		return library;
	}

	public SimpleStringProperty getEventName() {
		return eventName;
	}

	public SimpleObjectProperty<ExportFormat> getExportFormat() {
		return exportFormat;
	}

	SimpleBooleanProperty getCopyAssets() {
		return copyAssets;
	}

	SimpleBooleanProperty getIncludeRejected() {
		return includeRejected;
	}

	public SimpleBooleanProperty getUseRelativePaths() {
		return useRelativePaths;
	}

	public SimpleObjectProperty<ResourcePath> getRelativeBase() {
		return relativeBase;
	}

	SimpleBooleanProperty getKeywordsFromTags() {
		return keywordsFromTags;
	}

	SimpleBooleanProperty getKeywordsFromSubclips() {
		return keywordsFromSubclips;
	}

	SimpleBooleanProperty getKeywordsFromFolders() {
		return keywordsFromFolders;
	}

	SimpleObjectProperty<ResourcePath> getKeywordsFromFoldersRoot() {
		return keywordsFromFoldersRoot;
	}

	SimpleBooleanProperty getFavoritesFromSubclips() {
		return favoritesFromSubclips;
	}

	SimpleBooleanProperty getFavoritesFromInOut() {
		return favoritesFromInOut;
	}

	SimpleBooleanProperty getFavoritesFromRating() {
		return favoritesFromRating;
	}

	SimpleObjectProperty<Rating> getFavoritesMinRating() {
		return favoritesMinRating;
	}

	/**
	 * Reads each property's current value; an object property never set yields null and an unset
	 * boolean yields false. Arguments are positional, so their order must match the ExportConfig
	 * constructor exactly.
	 */
	public ExportConfig toSettings() {
		return new ExportConfig(
				this.library.get(),
				this.eventName.get(),
				this.exportFormat.get(),
				this.copyAssets.get(),
				this.includeRejected.get(),
				this.useRelativePaths.get(),
				this.relativeBase.get(),
				this.keywordsFromTags.get(),
				this.keywordsFromSubclips.get(),
				this.keywordsFromFolders.get(),
				this.keywordsFromFoldersRoot.get(),
				this.favoritesFromSubclips.get(),
				this.favoritesFromInOut.get(),
				this.favoritesFromRating.get(),
				this.favoritesMinRating.get()
		);
	}

	/**
	 * Overwrites all fifteen properties from the given config; each set notifies that property's
	 * listeners when the value changes, so bound controls update one at a time.
	 */
	void applySettings(ExportConfig model) {
		this.library.set(model.getLibrary());
		this.eventName.set(model.getEventName());
		this.exportFormat.set(model.getExportFormat());
		this.copyAssets.set(model.isCopyAssets());
		this.includeRejected.set(model.isIncludeRejected());
		this.useRelativePaths.set(model.isUseRelativePaths());
		this.relativeBase.set(model.getRelativeBase());
		this.keywordsFromTags.set(model.isKeywordsFromTags());
		this.keywordsFromSubclips.set(model.isKeywordsFromSubclips());
		this.keywordsFromFolders.set(model.isKeywordsFromFolders());
		this.keywordsFromFoldersRoot.set(model.getKeywordsFromFoldersRoot());
		this.favoritesFromSubclips.set(model.isFavoritesFromSubclips());
		this.favoritesFromInOut.set(model.isFavoritesFromInOut());
		this.favoritesFromRating.set(model.isFavoritesFromRating());
		this.favoritesMinRating.set(model.getFavoritesMinRating());
	}
}

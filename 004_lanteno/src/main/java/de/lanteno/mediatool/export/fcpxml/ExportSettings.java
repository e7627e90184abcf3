/*
 * Persists the FCPXML export options in a PreferenceStore and turns them back into an
 * ExportConfig. The constructor first registers defaults taken from ExportConfig.createDefault;
 * loadModel then starts from a new default config and lays the stored values over it, and
 * saveModel writes a config back, removing keys whose value is null or empty. Export format and
 * relative base are neither read nor written here, so a loaded config keeps their createDefault
 * values.
 */
package de.lanteno.mediatool.export.fcpxml;

import com.google.common.base.Strings;

import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.fcpexport.ExportConfig;
import de.lanteno.model.ResourcePath;

import java.io.File;

/**
 * Persistent options for the ExportFcpXXmlDialog.
 */
public class ExportSettings {

	//
	// static
	//

	public static final String DIALOG_NAME = "exportAsFCPXXMLDialog";
	/**
	 * Preference key names; renaming one loses the value stored under the old name.
	 */
	private static final String LIBRARY_KEY = "library";
	private static final String EVENT_NAME_KEY = "eventName";
	private static final String COPY_ASSETS_KEY = "copyAssets";
	private static final String INCLUDE_REJECTED_KEY = "includeRejected";
	private static final String KEYWORDS_FROM_TAGS_KEY = "keywordsFromTags";
	private static final String KEYWORDS_FROM_SUBCLIPS_KEY = "keywordsFromSubclips";
	private static final String KEYWORDS_FROM_FOLDERS_KEY = "keywordsFromFolders";
	private static final String KEYWORDS_FROM_FOLDERS_ROOT_KEY = "keywordsFromFoldersRoot";
	private static final String FAVORITES_FROM_SUBCLIPS_KEY = "favoritesFromSubclips";
	private static final String FAVORITES_FROM_IN_OUT_KEY = "favoritesFromInOut";
	private static final String FAVORITES_FROM_RATING_KEY = "favoritesFromRating";
	private static final String FAVORITES_MIN_RATING_KEY = "favoritesMinRating";
	private static final String USE_RELATIVE_PATHS_KEY = "useRelativePaths";

	//
	// members
	//
	private final PreferenceStore options;

	//
	// construction
	//

	public ExportSettings(PreferenceStore options) {

		this.options = options;
		// Defaults are registered at construction so they exist before loadModel reads any key.
		this.writeDefaults();
	}

	//
	// implementation
	//
	public ExportConfig loadModel() {

		ExportConfig model = ExportConfig.createDefault();
		// Library, event name and folder root are applied only when a non-empty string is stored,
		// so an absent key or an empty default leaves the createDefault value in place.
		if (!Strings.isNullOrEmpty(this.options.getString(LIBRARY_KEY))) {
			model.setLibrary(new File(this.options.getString(LIBRARY_KEY)));
		}
		if (!Strings.isNullOrEmpty(this.options.getString(EVENT_NAME_KEY))) {
			model.setEventName(this.options.getString(EVENT_NAME_KEY));
		}
		// Boolean keys are read unconditionally and always overwrite the default config's value.
		model.setCopyAssets(this.options.getBoolean(COPY_ASSETS_KEY));

		model.setIncludeRejected(this.options.getBoolean(INCLUDE_REJECTED_KEY));
		model.setUseRelativePaths(this.options.getBoolean(USE_RELATIVE_PATHS_KEY));

		model.setKeywordsFromTags(this.options.getBoolean(KEYWORDS_FROM_TAGS_KEY));
		model.setKeywordsFromSubclips(this.options.getBoolean(KEYWORDS_FROM_SUBCLIPS_KEY));
		model.setKeywordsFromFolders(this.options.getBoolean(KEYWORDS_FROM_FOLDERS_KEY));
		if (!Strings.isNullOrEmpty(this.options.getString(KEYWORDS_FROM_FOLDERS_ROOT_KEY))) {
			model.setKeywordsFromFoldersRoot(ResourcePath.parse(this.options.getString(KEYWORDS_FROM_FOLDERS_ROOT_KEY)));
		}

		model.setFavoritesFromSubclips(this.options.getBoolean(FAVORITES_FROM_SUBCLIPS_KEY));
		model.setFavoritesFromInOut(this.options.getBoolean(FAVORITES_FROM_IN_OUT_KEY));
		model.setFavoritesFromRating(this.options.getBoolean(FAVORITES_FROM_RATING_KEY));
		// The minimum rating is stored as a star count and converted back through
		// Rating.fromValue; saveModel writes getStars, so both must use the same number.
		model.setFavoritesMinRating(Rating.fromValue(this.options.getInt(FAVORITES_MIN_RATING_KEY)));
		return model;
	}

	protected void saveModel(ExportConfig model) {

		// A null or empty value removes the key instead of storing an empty string: saving an
		// event name of "" deletes eventName, and the next loadModel keeps the default event name.
		if (model.getLibrary() == null) {
			this.options.remove(LIBRARY_KEY);
		} else {
			this.options.put(LIBRARY_KEY, model.getLibrary().getPath());
		}
		if (Strings.isNullOrEmpty(model.getEventName())) {
			this.options.remove(EVENT_NAME_KEY);
		} else {
			this.options.put(EVENT_NAME_KEY, model.getEventName());
		}
		this.options.put(COPY_ASSETS_KEY, model.isCopyAssets());
		this.options.put(INCLUDE_REJECTED_KEY, model.isIncludeRejected());

		this.options.put(KEYWORDS_FROM_TAGS_KEY, model.isKeywordsFromTags());
		this.options.put(KEYWORDS_FROM_SUBCLIPS_KEY, model.isKeywordsFromSubclips());
		this.options.put(KEYWORDS_FROM_FOLDERS_KEY, model.isKeywordsFromFolders());
		if (model.getKeywordsFromFoldersRoot() == null) {
			this.options.remove(KEYWORDS_FROM_FOLDERS_ROOT_KEY);
		} else {
			this.options.put(KEYWORDS_FROM_FOLDERS_ROOT_KEY, model.getKeywordsFromFoldersRoot().toString());
		}
		this.options.put(FAVORITES_FROM_SUBCLIPS_KEY, model.isFavoritesFromSubclips());
		this.options.put(FAVORITES_FROM_IN_OUT_KEY, model.isFavoritesFromInOut());
		this.options.put(FAVORITES_FROM_RATING_KEY, model.isFavoritesFromRating());
		// Precondition: the minimum rating must be non-null, since getStars is called on it
		// directly.
		this.options.put(FAVORITES_MIN_RATING_KEY, model.getFavoritesMinRating().getStars());
		this.options.put(USE_RELATIVE_PATHS_KEY, model.isUseRelativePaths());
	}

	private void writeDefaults() {

		ExportConfig model = ExportConfig.createDefault();
		// Null defaults become empty strings, which loadModel treats as absent; a missing default
		// minimum rating becomes 1 star.
		this.options.setDefault(LIBRARY_KEY, model.getLibrary() != null ? model.getLibrary().getPath() : "");
		this.options.setDefault(EVENT_NAME_KEY, Strings.nullToEmpty(model.getEventName()));
		this.options.setDefault(COPY_ASSETS_KEY, model.isCopyAssets());

		this.options.setDefault(INCLUDE_REJECTED_KEY, model.isIncludeRejected());
		this.options.setDefault(USE_RELATIVE_PATHS_KEY, model.isUseRelativePaths());

		this.options.setDefault(KEYWORDS_FROM_TAGS_KEY, model.isKeywordsFromTags());
		this.options.setDefault(KEYWORDS_FROM_SUBCLIPS_KEY, model.isKeywordsFromSubclips());
		this.options.setDefault(KEYWORDS_FROM_FOLDERS_KEY, model.isKeywordsFromFolders());
		this.options.setDefault(KEYWORDS_FROM_FOLDERS_ROOT_KEY, model.getKeywordsFromFoldersRoot() != null ? model.getKeywordsFromFoldersRoot().toString() : "");

		this.options.setDefault(FAVORITES_FROM_SUBCLIPS_KEY, model.isFavoritesFromSubclips());
		this.options.setDefault(FAVORITES_FROM_IN_OUT_KEY, model.isFavoritesFromInOut());
		this.options.setDefault(FAVORITES_FROM_RATING_KEY, model.isFavoritesFromRating());
		this.options.setDefault(FAVORITES_MIN_RATING_KEY, model.getFavoritesMinRating() != null ? model.getFavoritesMinRating().getStars() : 1);
	}
}

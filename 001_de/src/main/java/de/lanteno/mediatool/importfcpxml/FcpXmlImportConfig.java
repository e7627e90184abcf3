/*
 * Holds the settings for importing Final Cut XML metadata: five on/off choices and a star rating,
 * kept in one FcpXmlOptions object that the dialog binds to and the importer reads when filtering.
 * The values live in a DataStore namespace of the application settings. resetPolicy writes
 * defaults there, loadPolicy copies stored values into the options, and savePolicy writes the
 * options back. The constructor runs reset and then load, so the options are filled as soon as the
 * object exists. The rating is stored as its star count and turned back into a Rating on load.
 */
package de.lanteno.mediatool.importfcpxml;

import de.lanteno.datastore.DataStore;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MetadataOptions;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.ImportMetadataModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class FcpXmlImportConfig extends ImportMetadataModel {

    /**
     * Namespace in the application settings under which all the keys below are kept.
     */
    private static final String FCP_XML_IMPORT_KEY = "fcpxXmlImport";
    private static final String SUBCLIPS_RANGED_KEYWORDS_KEY = "subclipsRangedKeywords";
    private static final String SUBCLIPS_RANGED_FAVORITES_KEY = "subclipsRangedFavorites";
    private static final String TAGS_FULL_CLIP_KEYWORDS_KEY = "tagsFullClipKeywords";
    private static final String TAGS_RANGED_KEYWORDS_KEY = "tagsRangedKeywords";
    private static final String RATING_FULL_CLIP_FAVORITES_KEY = "ratingFullClipFavorites";
    private static final String RATING_KEY = "rating";

    private final DataStore config;
    /**
     * Single options instance shared by readItemMetadata, createExtraOptions and the policy
     * methods. The field is final, so bindings made on its properties stay valid for the life of
     * this config.
     */
    private final FcpXmlOptions options = new FcpXmlOptions();

    @Inject
    public FcpXmlImportConfig(IndexControl indexControl,
                              CustomConfigLoader configLoader,
                              List<DescriptiveMetaData> existingMetaData,
                              Collection<FsNode> roots) {

        super(indexControl, existingMetaData, roots);

        // The settings must be scoped before resetPolicy and loadPolicy run, because both go
        // through getPreferences.
        this.config = configLoader.getSettings().namespace(FCP_XML_IMPORT_KEY);

        // Order matters: defaults are written first, and then loadPolicy fills the options from
        // the store.
        resetPolicy();
        loadPolicy();
    }

    @Override
    protected DataStore getPreferences() {
        return this.config;
    }

    /**
     * Returns the same options object that createExtraOptions hands out, not a copy.
     */
    protected FcpXmlOptions readItemMetadata() {
        return this.options;
    }

    @Override
    protected MetadataOptions createDefaultSettings() {
        // Built from the current options at call time. Rating merge is on only when full-clip
        // favorites are chosen and the chosen rating is not UNRATED: checked with FIVE_STARS gives
        // true, while unchecked gives false whatever the rating is.
        return MetadataOptions.builder()
                .setOverwriteExisting(true)
                .setMergeTitle(false)
                .setMergeRating(this.options.isRatingFullClipFavorites() && !this.options.getRating().equals(Rating.UNRATED))
                .setMergeInPoint(false)
                .setMergeOutPoint(false)
                .build();
    }

    @Override
    protected void resetPolicy() {
        super.resetPolicy();
        // Defaults: all five flags are off.
        getPreferences().putTransientBoolean(SUBCLIPS_RANGED_KEYWORDS_KEY, false);
        getPreferences().putTransientBoolean(SUBCLIPS_RANGED_FAVORITES_KEY, false);
        getPreferences().putTransientBoolean(TAGS_FULL_CLIP_KEYWORDS_KEY, false);
        getPreferences().putTransientBoolean(TAGS_RANGED_KEYWORDS_KEY, false);
        getPreferences().putTransientBoolean(RATING_FULL_CLIP_FAVORITES_KEY, false);
        // The default rating is written as its star count, the same int form that savePolicy uses.
        getPreferences().putTransientInt(RATING_KEY, Rating.FIVE_STARS.getStars());
    }

    @Override
    protected void loadPolicy() {
        super.loadPolicy();
        this.options.subclipsRangedKeywordsProperty().setValue(getPreferences().getBoolean(SUBCLIPS_RANGED_KEYWORDS_KEY));
        this.options.subclipsRangedFavoritesProperty().setValue(getPreferences().getBoolean(SUBCLIPS_RANGED_FAVORITES_KEY));
        this.options.tagsFullClipKeywordsProperty().setValue(getPreferences().getBoolean(TAGS_FULL_CLIP_KEYWORDS_KEY));
        this.options.tagsRangedKeywordsProperty().setValue(getPreferences().getBoolean(TAGS_RANGED_KEYWORDS_KEY));
        this.options.ratingFullClipFavoritesProperty().setValue(getPreferences().getBoolean(RATING_FULL_CLIP_FAVORITES_KEY));
        // The stored int is turned back into a Rating with fromValue, the reverse of the getStars
        // call in savePolicy.
        this.options.ratingProperty().setValue(Rating.fromValue(getPreferences().getInt(RATING_KEY)));
    }

    @Override
    protected void savePolicy() {
        super.savePolicy();
        getPreferences().putBoolean(SUBCLIPS_RANGED_KEYWORDS_KEY, this.options.isSubclipsRangedKeywords());
        getPreferences().putBoolean(SUBCLIPS_RANGED_FAVORITES_KEY, this.options.isSubclipsRangedFavorites());
        getPreferences().putBoolean(TAGS_FULL_CLIP_KEYWORDS_KEY, this.options.isTagsFullClipKeywords());
        getPreferences().putBoolean(TAGS_RANGED_KEYWORDS_KEY, this.options.isTagsRangedKeywords());
        getPreferences().putBoolean(RATING_FULL_CLIP_FAVORITES_KEY, this.options.isRatingFullClipFavorites());
        getPreferences().putInt(RATING_KEY, this.options.getRating().getStars());
    }

    @Override
    protected ImportCallback createExtraOptions() {
        return readItemMetadata();
    }
}

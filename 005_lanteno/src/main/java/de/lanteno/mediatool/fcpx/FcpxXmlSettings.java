/*
 * Keeps the FCPX XML import settings in a preference store named fcpxXmlImport and mirrors them in
 * one FcpxXmlOptions object. The constructor registers defaults for all six keys and then loads
 * them into the options, so the dialog sees stored values when it binds. saveMergePolicy writes
 * the options back, storing the rating as its star count. defaultOptions builds the metadata
 * query, turning rating on only when a full-clip favorite rating is to be applied. Each override
 * calls the base method first, so the inherited merge policy is handled as well.
 */
package de.lanteno.mediatool.fcpx;

import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.content.FsNode;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MetadataQuery;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.mediatool.importmetadata.MetadataImportModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class FcpxXmlSettings extends MetadataImportModel
{
    private static final String fcpxXmlSettingsKey          = "fcpxXmlImport";
    private static final String subclipsRangedKeywordsKey   = "subclipsRangedKeywords";
    private static final String subclipsRangedFavoritesKey  = "subclipsRangedFavorites";
    
    private static final String tagsFullClipKeywordsKey     = "tagsFullClipKeywords";
    private static final String tagsRangedKeywordsKey       = "tagsRangedKeywords";
    
    private static final String ratingFullClipFavoritesKey  = "ratingFullClipFavorites";
    private static final String ratingKey                   = "rating";
    
    private final PreferenceStore settings;
    /**
     * This single instance is returned by both readDescriptiveItems and customSettings, so dialog
     * edits and saved values meet in one object.
     */
    private final FcpxXmlOptions options = new FcpxXmlOptions();

    @Inject
    public FcpxXmlSettings(ProviderRegistry providerRegistry, ApplicationContext applicationContext, List<DescriptiveMetaData> clips, Collection<FsNode> unresolved)
    {
        super(providerRegistry, clips, unresolved);
        settings = applicationContext.getSettings().getStore(fcpxXmlSettingsKey);
        // Defaults go in before the load, so keys that were never saved still have registered
        // default values when they are read.
        resetMergePolicy();
        loadMergePolicy();
    }

    @Override
    protected PreferenceStore getPreferences()
    {
        return settings;
    }

    /**
     * Returns the same object as customSettings, typed as FcpxXmlOptions for callers in this
     * package and for subclasses.
     */
    protected FcpxXmlOptions readDescriptiveItems()
    {
        return options;
    }
    
    @Override
    protected MetadataQuery defaultOptions()
    {
        // Keywords are always queried; favorites, tags and ranges never are. Rating is queried
        // only when full-clip favorites are rated and the chosen rating is not UNRATED. Example:
        // flag on with three stars gives true, while flag off gives false whatever the rating.
        return MetadataQuery.builder()
                .withKeywords(true)
                .withFavorites(false)
                .withRating(options.isRatingFullClipFavorites() && !options.getRating().equals(Rating.UNRATED))
                .withTags(false)
                .withRanges(false)
                .build();
    }

    @Override
    protected void resetMergePolicy()
    {
        super.resetMergePolicy();
        
        getPreferences().setDefault(subclipsRangedKeywordsKey, false);
        getPreferences().setDefault(subclipsRangedFavoritesKey, false);

        getPreferences().setDefault(tagsFullClipKeywordsKey, false);
        getPreferences().setDefault(tagsRangedKeywordsKey, false);

        getPreferences().setDefault(ratingFullClipFavoritesKey, false);
        // The rating default is stored as the star count of FIVE_STARS, the same int form that
        // saveMergePolicy writes.
        getPreferences().setDefault(ratingKey, Rating.FIVE_STARS.getStars());
    }

    @Override
    protected void loadMergePolicy()
    {
        super.loadMergePolicy();
        
        options.subclipsRangedKeywordsProperty().setValue(getPreferences().getBoolean(subclipsRangedKeywordsKey));
        options.subclipsRangedFavoritesProperty().setValue(getPreferences().getBoolean(subclipsRangedFavoritesKey));
        
        options.tagsFullClipKeywordsProperty().setValue(getPreferences().getBoolean(tagsFullClipKeywordsKey));
        options.tagsRangedKeywordsProperty().setValue(getPreferences().getBoolean(tagsRangedKeywordsKey));

        options.ratingFullClipFavoritesProperty().setValue(getPreferences().getBoolean(ratingFullClipFavoritesKey));
        // Must read what saveMergePolicy writes, which is the int from Rating.getStars().
        options.ratingProperty().setValue(Rating.fromValue(getPreferences().getInt(ratingKey)));
    }

    @Override
    protected void saveMergePolicy()
    {
        super.saveMergePolicy();

        // Each flag is written under the same key that loadMergePolicy reads it from, so a save
        // followed by a load restores the options.
        getPreferences().setValue(subclipsRangedKeywordsKey, options.isSubclipsRangedKeywords());
        getPreferences().setValue(subclipsRangedFavoritesKey, options.isSubclipsRangedFavorites());

        getPreferences().setValue(tagsFullClipKeywordsKey, options.isTagsFullClipKeywords());
        getPreferences().setValue(tagsRangedKeywordsKey, options.isTagsRangedKeywords());
        
        getPreferences().setValue(ratingFullClipFavoritesKey, options.isRatingFullClipFavorites());
        getPreferences().setValue(ratingKey, options.getRating().getStars());
    }

    @Override
    protected ImportOptions customSettings()
    {
        return readDescriptiveItems();
    }


}

/*
 * Holds the FCPX import choices as observable JavaFX properties. FcpxXmlDialog binds controls to
 * them, FcpxXmlSettings loads and saves them, and FcpxXmlImporter reads them. All five flags start
 * false and the rating starts at five stars, matching the defaults FcpxXmlSettings registers. The
 * class and its accessors are package-private, so only this package uses them.
 */
package de.lanteno.mediatool.fcpx;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.importmetadata.ImportOptions;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

class FcpxXmlOptions implements ImportOptions
{
    /**
     * When set, partial keyword ranges and partial favorite ranges become subclip context records
     * in FcpxXmlImporter.applyOptions.
     */
    private SimpleBooleanProperty subclipsRangedKeywords       = new SimpleBooleanProperty();
    private SimpleBooleanProperty subclipsRangedFavorites      = new SimpleBooleanProperty();

    /**
     * When set, whole-clip keywords and partial keywords respectively become item ids on the
     * matched record.
     */
    private SimpleBooleanProperty tagsFullClipKeywords         = new SimpleBooleanProperty();
    private SimpleBooleanProperty tagsRangedKeywords           = new SimpleBooleanProperty();

    /**
     * When set, a whole-clip favorite gives the record the rating held below.
     */
    private SimpleBooleanProperty ratingFullClipFavorites      = new SimpleBooleanProperty();
    private SimpleObjectProperty<Rating> rating                = new SimpleObjectProperty<>(Rating.FIVE_STARS);

    boolean isSubclipsRangedKeywords()
    {
        return subclipsRangedKeywords.get();
    }

    SimpleBooleanProperty subclipsRangedKeywordsProperty()
    {
        return subclipsRangedKeywords;
    }

    boolean isSubclipsRangedFavorites()
    {
        return subclipsRangedFavorites.get();
    }

    SimpleBooleanProperty subclipsRangedFavoritesProperty()
    {
        return subclipsRangedFavorites;
    }

    boolean isTagsFullClipKeywords()
    {
        return tagsFullClipKeywords.get();
    }

    SimpleBooleanProperty tagsFullClipKeywordsProperty()
    {
        return tagsFullClipKeywords;
    }

    boolean isTagsRangedKeywords()
    {
        return tagsRangedKeywords.get();
    }

    SimpleBooleanProperty tagsRangedKeywordsProperty()
    {
        return tagsRangedKeywords;
    }

    boolean isRatingFullClipFavorites()
    {
        return ratingFullClipFavorites.get();
    }

    SimpleBooleanProperty ratingFullClipFavoritesProperty()
    {
        return ratingFullClipFavorites;
    }

    Rating getRating()
    {
        return rating.get();
    }

    SimpleObjectProperty<Rating> ratingProperty()
    {
        return rating;
    }

}

/*
 * Holds the Final Cut XML import choices as JavaFX properties. This lets the dialog bind controls
 * to them, the config load and save them, and the importer read them during filtering. The five
 * flags start false and the rating starts at five stars; the getters return the current property
 * values.
 */
package de.lanteno.mediatool.importfcpxml;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.importmetadata.ImportCallback;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Package-private, so it is used only by this package's config, dialog and importer. The importer
 * checks for this type before casting the callback.
 */
class FcpXmlOptions implements ImportCallback {

    private SimpleBooleanProperty subclipsRangedKeywords = new SimpleBooleanProperty();
    private SimpleBooleanProperty subclipsRangedFavorites = new SimpleBooleanProperty();
    private SimpleBooleanProperty tagsFullClipKeywords = new SimpleBooleanProperty();
    private SimpleBooleanProperty tagsRangedKeywords = new SimpleBooleanProperty();
    private SimpleBooleanProperty ratingFullClipFavorites = new SimpleBooleanProperty();
    /**
     * Used only while ratingFullClipFavorites is on; then it becomes the rating set on entries
     * whose clip rating covers the whole clip.
     */
    private SimpleObjectProperty<Rating> rating = new SimpleObjectProperty<>(Rating.FIVE_STARS);

    boolean isSubclipsRangedKeywords() {
        return subclipsRangedKeywords.get();
    }

    SimpleBooleanProperty subclipsRangedKeywordsProperty() {
        return subclipsRangedKeywords;
    }

    boolean isSubclipsRangedFavorites() {
        return subclipsRangedFavorites.get();
    }

    SimpleBooleanProperty subclipsRangedFavoritesProperty() {
        return subclipsRangedFavorites;
    }

    boolean isTagsFullClipKeywords() {
        return tagsFullClipKeywords.get();
    }

    SimpleBooleanProperty tagsFullClipKeywordsProperty() {
        return tagsFullClipKeywords;
    }

    boolean isTagsRangedKeywords() {
        return tagsRangedKeywords.get();
    }

    SimpleBooleanProperty tagsRangedKeywordsProperty() {
        return tagsRangedKeywords;
    }

    boolean isRatingFullClipFavorites() {
        return ratingFullClipFavorites.get();
    }

    SimpleBooleanProperty ratingFullClipFavoritesProperty() {
        return ratingFullClipFavorites;
    }

    Rating getRating() {
        return this.rating.get();
    }

    SimpleObjectProperty<Rating> ratingProperty() {
        return rating;
    }
}

/*
 * Holds playback options as JavaFX properties, so other code can bind to them or listen on them.
 * PlaybackSettingsStore persists autoPlay, autoAdvance, loop and the decode map, but not the two
 * transient flags.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.DecodeResolution;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;

/**
 * Observable playback flags, all false by default, and a live map from string keys to DecodeResolution,
 * empty by default.
 */
public class PlaybackSettings {
    /**
     * Each property names this object as its bean and its field name as its name, which listeners
     * can read from the property.
     */
    private final BooleanProperty autoPlay = new SimpleBooleanProperty(this, "autoPlay", false);
    private final BooleanProperty autoAdvance = new SimpleBooleanProperty(this, "autoAdvance", false);
    private final BooleanProperty loop = new SimpleBooleanProperty(this, "loop", false);
    private final BooleanProperty transientAutoPlay = new SimpleBooleanProperty(this, "transientAutoPlay", false);
    private final BooleanProperty transientAutoAdvance = new SimpleBooleanProperty(this, "transientAutoAdvance", false);
    /**
     * Changes notify MapChangeListeners; the store uses this to rewrite its saved copy.
     */
    private final ObservableMap<String, DecodeResolution> decodeResolutions = FXCollections.observableHashMap();

    @Nonnull
    public final BooleanProperty autoPlayProperty() {
        return this.autoPlay;
    }

    public final boolean isAutoPlay() {
        // getValue() returns a Boolean that is unboxed here; the same pattern serves every getter.
        return this.autoPlayProperty().getValue();
    }

    /**
     * The Boolean argument is unboxed for set(boolean), so passing null throws a
     * NullPointerException; this holds for every setter here.
     */
    public final void setAutoPlay(final Boolean autoPlay) {
        this.autoPlayProperty().set(autoPlay);
    }

    @Nonnull
    public final BooleanProperty autoAdvanceProperty() {
        return this.autoAdvance;
    }

    public final boolean isAutoAdvance() {
        return this.autoAdvanceProperty().getValue();
    }

    public final void setAutoAdvance(final Boolean autoAdvance) {
        this.autoAdvanceProperty().set(autoAdvance);
    }

    @Nonnull
    public final BooleanProperty loopProperty() {
        return this.loop;
    }

    public final boolean isLoop() {
        return this.loopProperty().getValue();
    }

    public final void setLoop(final Boolean loop) {
        this.loopProperty().set(loop);
    }

    @Nonnull
    public final BooleanProperty transientAutoPlayProperty() {
        return this.transientAutoPlay;
    }

    public final boolean isTransientAutoPlay() {
        return this.transientAutoPlayProperty().getValue();
    }

    public final void setTransientAutoPlay(final Boolean transientAutoPlay) {
        this.transientAutoPlayProperty().set(transientAutoPlay);
    }

    @Nonnull
    public final BooleanProperty transientAutoAdvanceProperty() {
        return this.transientAutoAdvance;
    }

    public final boolean isTransientAutoAdvance() {
        return this.transientAutoAdvanceProperty().getValue();
    }

    public final void setTransientAutoAdvance(final Boolean transientAutoAdvance) {
        this.transientAutoAdvanceProperty().set(transientAutoAdvance);
    }

    /**
     * Returns the live map itself, so callers edit it in place and each put or remove fires the
     * map's listeners.
     */
    public ObservableMap<String, DecodeResolution> decodeResolutions() {
        return decodeResolutions;
    }
}

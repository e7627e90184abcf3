/*
 * Loads saved playback settings into one PlaybackSettings when constructed, and keeps the
 * DataStore up to date afterwards through listeners. The three boolean flags map to one key each,
 * and the decode resolutions map to one integer map. Listeners are attached only after loading, so
 * restoring the values does not write them straight back.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.components.config.CustomConfigLoader;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.MapChangeListener;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackSettingsStore {
    private static final Logger logger = LoggerFactory.getLogger(PlaybackSettingsStore.class);
    private static final String AUTO_PLAY_KEY = "playback.autoPlay";
    private static final String AUTO_ADVANCE_KEY = "playback.autoAdvance";
    private static final String LOOP_KEY = "playback.loop";
    private static final String DECODE_RESOLUTIONS_KEY = "playback.decodeResolutions";
    private final PlaybackSettings settings = new PlaybackSettings();

    @Inject
    public PlaybackSettingsStore(CustomConfigLoader config) {
        // Every listener below captures this same DataStore, so all later writes go to it.
        final DataStore prefs = config.getSettings();

        settings.setAutoPlay(prefs.getBoolean(AUTO_PLAY_KEY));
        settings.setAutoAdvance(prefs.getBoolean(AUTO_ADVANCE_KEY));
        settings.setLoop(prefs.getBoolean(LOOP_KEY));

        try {
            // Each stored integer v becomes DecodeResolution.select(v, v, 1, 1); a null map leaves the map
            // empty.
            final Map<String, Integer> integerMap = prefs.getIntegerMap(DECODE_RESOLUTIONS_KEY);
            if (integerMap != null) {
                settings.decodeResolutions().putAll(
                        integerMap.entrySet().stream().collect(
                                Collectors.toMap(Map.Entry::getKey,  // key
                                                 e -> DecodeResolution.select(e.getValue(), e.getValue(), 1, 1), // value
                                                  (a, b) -> b) // merge
                        )
                );
            }
        } catch (Exception e) {
            // A failure while reading or converting the map removes the saved key, so the next
            // start finds no entry to restore.
            logger.warn("Error restoring decode resolutions, resetting the dataStore value", e);
            prefs.remove(DECODE_RESOLUTIONS_KEY);
        }

        // Each flag change is written at once under its key. transientAutoPlay and
        // transientAutoAdvance get no listener and are never saved here.
        settings.autoPlayProperty().addListener(
                (observable, oldValue, value) -> prefs.putBoolean(AUTO_PLAY_KEY, value)
        );
        settings.autoAdvanceProperty().addListener(
                (observable, oldValue, value) -> prefs.putBoolean(AUTO_ADVANCE_KEY, value)
        );
        settings.loopProperty().addListener(
                (observable, oldValue, value) -> prefs.putBoolean(LOOP_KEY, value)
        );
        // Any change rewrites the whole stored map, one getDivisor() per entry.
        settings.decodeResolutions().addListener((MapChangeListener.Change<? extends String, ? extends DecodeResolution> c) -> {
            prefs.putIntegerMap(DECODE_RESOLUTIONS_KEY, settings.decodeResolutions().entrySet().stream().collect(
                    Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getDivisor(), (a, b) -> b))
            );
        });
    }

    /**
     * Returns the single instance whose changes the listeners above save.
     */
    public PlaybackSettings getSettings() {
        return settings;
    }
}

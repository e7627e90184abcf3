/*
 * Loads named thumbnail output settings from a JSON map resource and hands them out by name. The
 * constructor builds a JSON reader and, when a preset location is configured, reads it right away.
 * loadPresets resolves the location through the resolver, fetches it via the resource loader and
 * merges the parsed entries into one in-memory map, which findPreset then queries.
 */
package de.lanteno.me.metadata;

import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.resource.ThumbnailOutput;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectReader;
import tools.jackson.databind.json.JsonMapper;

public class ThumbnailPresetLoader {

    private final static Logger log = LoggerFactory.getLogger(ThumbnailPresetLoader.class);
    private final MediaInputResolver pathResolver;
    private final ResourceLoader resourceLoader;
    /**
     * Name-to-output map, filled only by loadPresets; a name read from more than one resource
     * keeps the value read last, because putAll overwrites existing keys.
     */
    private final Map<String, ThumbnailOutput> presetOutputs = new HashMap<>();
    private final ObjectReader reader;

    @Inject
    public ThumbnailPresetLoader(JsonMapper.Builder mapperBuilder, MediaEngineProperties mediaEngineProps, MediaInputResolver pathResolver, ResourceLoader resourceLoader) {
        this.reader = mapperBuilder.build().reader();
        this.pathResolver = pathResolver;
        this.resourceLoader = resourceLoader;

        // Without a configured location the map stays empty and every findPreset call returns
        // empty.
        if (mediaEngineProps.getThumbnailOutputPresets() == null) {
            log.debug("No thumbnail preset file defined");
            return;
        }
        loadPresets(mediaEngineProps.getThumbnailOutputPresets());
    }

    public void loadPresets(String location) {
        Optional<String> resolvedPath = pathResolver.resolveLocation(location);
        // An unresolvable location is skipped without a log entry, unlike a missing resource
        // below.
        if (resolvedPath.isEmpty()) return;

        Resource resource = resourceLoader.getResource(resolvedPath.get());
        if (!resource.exists()) {
            log.warn("Thumbnail preset resource {} does not exist", resolvedPath.get());
            return;
        }
        try (InputStream in = resource.getInputStream()) {
            // readValue must finish before putAll runs, so a malformed file adds no entries at
            // all; the error is only logged, never rethrown.
            presetOutputs.putAll(reader.forType(new TypeReference<Map<String, ThumbnailOutput>>() {
            }).readValue(in));
        } catch (IOException | JacksonException e) {
            log.warn("Unable to read thumbnail preset resource {}", resource, e);
        }
    }

    @Nonnull
    public Optional<ThumbnailOutput> findPreset(@Nonnull String presetName) {
        ThumbnailOutput presetOutputOrNull = presetOutputs.get(presetName);
        if (presetOutputOrNull == null) {
            return Optional.empty();
        }
        // Returns the result of ThumbnailOutput.of for the stored entry rather than the map's own
        // instance.
        return Optional.of(ThumbnailOutput.of(presetOutputOrNull));
    }


}

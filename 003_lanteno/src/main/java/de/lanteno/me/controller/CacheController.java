/*
 * Offers two DELETE endpoints on one path that differ only by consumes. A request without a JSON
 * body clears everything. A request with one first resolves its uris into a media input and clears
 * only that part. Both answer 204 with no body.
 */
package de.lanteno.me.controller;

import de.lanteno.me.metadata.MediaInputResolver;
import de.lanteno.me.metadata.MetadataInspector;
import de.lanteno.me.resource.ClearCacheInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Clears the metadata caches: everything, or the cached technical metadata, thumbnails and key
 * frames below the given input.
 */
@RestController
@RequestMapping("/api/v1/cache")
public class CacheController {

    private static final Logger log = LoggerFactory.getLogger(CacheController.class);

    private final MetadataInspector clearCacheService;
    private final MediaInputResolver resourceResolver;

    public CacheController(MetadataInspector clearCacheService, MediaInputResolver resourceResolver) {
        this.clearCacheService = clearCacheService;
        this.resourceResolver = resourceResolver;
    }

    @DeleteMapping
    public ResponseEntity<Void> clearAll() {
        log.info("Received request to clear all caches");
        // The no-argument scan serves the clear-all request.
        this.clearCacheService.scan();
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> clear(@RequestBody ClearCacheInput input) {
        log.info("Received request to clear caches of [{}]", String.join(", ", input.uri()));
        // The resolver gets both the uri list and the whole request. Its result, not the raw uris,
        // is what scan receives.
        this.clearCacheService.scan(this.resourceResolver.resolveInput(input.uri(), input));
        return ResponseEntity.noContent().build();
    }
}

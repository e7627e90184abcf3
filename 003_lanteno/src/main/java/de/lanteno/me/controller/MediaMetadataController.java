/*
 * Serves a GET endpoint that turns extraction input into a version-2 metadata response. The input
 * goes to the metadata service, whose result carries a format object, timing, a duration and
 * attributes. The timing becomes the processing meta shared by both response kinds. The format's
 * runtime type picks the mapper call: a MediaFile yields audio/video metadata and a Channel2
 * yields picture metadata. Each is wrapped with that meta and returned through
 * ResponseEntities.created.
 */
package de.lanteno.me.controller;

import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.metadata2.MetaDataV2Mapper;
import de.lanteno.me.metadata.MediaInputResolver;
import de.lanteno.me.metadata.MetaDataService;
import de.lanteno.me.resource.AVMetaDataV2;
import de.lanteno.me.resource.MediaMetaData;
import de.lanteno.me.resource.MetaDataExtractionInput;
import de.lanteno.me.resource.PictureMetaDataV2;
import de.lanteno.me.resource.ResponseMeta;
import de.lanteno.me.resource.ResponseProcessingMeta;
import de.lanteno.me.util.LocationParser;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/metadata")
public class MediaMetadataController {

    private static final Logger log = LoggerFactory.getLogger(MediaMetadataController.class);

    /**
     * Collaborators injected through the constructor and never reassigned; the controller keeps no
     * other state.
     */
    private final MetaDataService metadataExtractor;
    private final MetaDataV2Mapper metaDataMapper;
    private final MediaInputResolver containerInfoResolver;
    private final MediaEngineProperties engineProperties;

    public MediaMetadataController(MetaDataService metadataExtractor, MetaDataV2Mapper metaDataMapper,
            MediaInputResolver containerInfoResolver, MediaEngineProperties engineProperties) {
        this.metadataExtractor = metadataExtractor;
        this.metaDataMapper = metaDataMapper;
        this.containerInfoResolver = containerInfoResolver;
        this.engineProperties = engineProperties;
    }

    @GetMapping
    public ResponseEntity<MediaMetaData> extractMetadata(MetaDataExtractionInput input) {
        log.info("Received request to extract metadata from [{}]", String.join(", ", input.uri()));
        final var descriptor = this.metadataExtractor.extractMetaData(input);
        // Rejecting a null format here keeps null out of the pattern switch below, which would
        // otherwise fail with a NullPointerException instead of this message.
        if (descriptor.format() == null) {
            throw new IllegalStateException("Extraction returned no metadata");
        }
        // Start and duration come straight from the extraction's own timing, not from the
        // controller's clock.
        final var meta = new ResponseMeta(new ResponseProcessingMeta(descriptor.timing().start(), descriptor.timing().duration()));
        // Any other runtime type of format falls to the default branch and fails with its simple
        // class name in the message.
        MediaMetaData result = switch (descriptor.format()) {
        case MediaFile mediaFile ->
            buildAvResponse(input,
                    this.metaDataMapper.toAvMetaDataV2(mediaFile, descriptor.duration(), descriptor.attributes()),
                    meta);
        case Channel2 channel ->
            buildPictureResponse(this.metaDataMapper.toPictureMetaDataV2(channel, descriptor.duration()), meta);
        default -> throw new RuntimeException("Unsupported metadata type: " + descriptor.format().getClass().getSimpleName());
        };
        return ResponseEntities.created(result);
    }

    /**
     * Picture responses need no URI handling; the mapped metadata is only wrapped together with
     * the response meta.
     */
    private PictureMetaDataV2 buildPictureResponse(PictureMetaDataV2 metadata, ResponseMeta meta) {
        return PictureMetaDataV2.of(metadata, meta);
    }

    private AVMetaDataV2 buildAvResponse(MetaDataExtractionInput input, AVMetaDataV2 metadata, ResponseMeta meta) {
        // parseUri returns an Optional; an empty result or a remote location goes straight to the
        // final return without reading the container-info setting.
        final var uri = this.containerInfoResolver.parseUri(input.uri());
        if (uri.isPresent() && !LocationParser.isRemote(uri.get())) {
            if (this.engineProperties.isExtractContainerInfo()) {
                // Local inputs with container info enabled currently get the same response
                return AVMetaDataV2.of(metadata, meta);
            }
        }
        return AVMetaDataV2.of(metadata, meta);
    }
}

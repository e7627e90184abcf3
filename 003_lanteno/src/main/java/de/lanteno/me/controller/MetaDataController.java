/*
 * Extracts metadata for the uris bound from request parameters into MetaDataExtractionInput and
 * answers 201. The body type follows the extracted format: a MediaFile becomes AV metadata, a
 * Channel2 becomes picture metadata, and anything else fails. Both forms carry a _meta part with
 * the extraction's start and duration. AV media get folder container info only when the uri
 * parses, is not remote and the engine property is set.
 */
package de.lanteno.me.controller;

import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.metadata.MediaInputResolver;
import de.lanteno.me.metadata.MetaDataService;
import de.lanteno.me.metadata2.MetaDataMapper;
import de.lanteno.me.resource.AVMetaData;
import de.lanteno.me.resource.MediaMetaData;
import de.lanteno.me.resource.MetaDataExtractionInput;
import de.lanteno.me.resource.PictureMetaData;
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

/**
 * Version 1 metadata endpoint. Local AV inputs also get the folder container they belong to when
 * de.lanteno.me.extract-container-info is set.
 */
@RestController
@RequestMapping("/api/v1/metadata")
public class MetaDataController {

    private static final Logger log = LoggerFactory.getLogger(MetaDataController.class);

    private final MetaDataService metadataExtractor;
    private final MetaDataMapper metaDataMapper;
    private final MediaInputResolver containerInfoResolver;
    private final MediaEngineProperties engineProperties;

    public MetaDataController(MetaDataService metadataExtractor, MetaDataMapper metaDataMapper,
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
        // A null format means nothing usable was extracted. The IllegalStateException ends as a
        // 500 through the exception handler's catch-all.
        if (descriptor.format() == null) {
            throw new IllegalStateException("Extraction returned no metadata");
        }
        final var meta = new ResponseMeta(new ResponseProcessingMeta(descriptor.timing().start(), descriptor.timing().duration()));
        // The switch picks the mapper by the runtime type of the format. The default branch's
        // RuntimeException also ends as a 500.
        MediaMetaData result = switch (descriptor.format()) {
        case MediaFile mediaFile -> buildAvResponse(input, this.metaDataMapper.toAvMetaData(mediaFile, descriptor.attributes()), meta);
        case Channel2 picture -> withMeta(this.metaDataMapper.toPictureMetaData(picture), meta);
        default -> throw new RuntimeException("Unsupported metadata type: " + descriptor.format().getClass().getSimpleName());
        };
        return ResponseEntities.created(result);
    }

    /**
     * Records cannot be changed in place, so the picture metadata is rebuilt with every component
     * copied and only meta replaced.
     */
    private PictureMetaData withMeta(PictureMetaData m, ResponseMeta meta) {
        return new PictureMetaData(m.pixelAspectRatio(), m.dimension(), m.frameRate(), m.pixelFormat(), m.exif(),
                                   m.tiff(), meta, m.format());
    }

    private AVMetaData buildAvResponse(MetaDataExtractionInput input, AVMetaData metadata, ResponseMeta meta) {
        final var uri = this.containerInfoResolver.parseUri(input.uri());
        // All three checks must pass. A uri that does not parse, a remote uri or a disabled
        // property gives the plain answer without container info. The container info is read from
        // the original input, not from the parsed uri.
        if (uri.isPresent() && !LocationParser.isRemote(uri.get()) && this.engineProperties.isExtractContainerInfo()) {
            return AVMetaData.of(metadata, this.metadataExtractor.getContainerInfo(input), meta);
        }
        return AVMetaData.of(metadata, meta);
    }
}

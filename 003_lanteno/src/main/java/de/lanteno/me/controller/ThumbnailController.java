/*
 * Serves thumbnails under the v1 metadata path in three styles. GET requests render one image and
 * return its raw bytes in the body. POST to /jobs starts generation and returns the stored job as
 * a hypermedia model. PUT requests extract thumbnails and answer with descriptions (stream URI,
 * content type, offset, length, stitch, segment) instead of bytes. The uri/output query-parameter
 * variants resolve a named preset from ThumbnailPresetLoader and fail with
 * UnknownOutputTagException on an unknown name. Both GET routes share renderThumbnail, and the
 * query-parameter PUT builds a request and calls the JSON PUT handler.
 */
package de.lanteno.me.controller;

import de.lanteno.content.ContentType2;
import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.exception.MetaDataExtractionFailedException;
import de.lanteno.me.exception.UnknownOutputTagException;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata.ThumbnailGenerator;
import de.lanteno.me.metadata.ThumbnailPresetLoader;
import de.lanteno.me.resource.ExtractThumbnailRequest;
import de.lanteno.me.resource.ExtractThumbnailResponse;
import de.lanteno.me.resource.JobResource;
import de.lanteno.me.resource.ResponseMeta;
import de.lanteno.me.resource.ResponseProcessingMeta;
import de.lanteno.me.resource.ThumbnailInput;
import de.lanteno.me.resource.ThumbnailInputAndOutput;
import de.lanteno.me.resource.ThumbnailOutput;
import de.lanteno.me.resource.ThumbnailOutputResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/metadata/thumbnails")
public class ThumbnailController {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailController.class);

    private final JobNotifier repository;
    private final JobResourceMapper jobResourceAssembler;
    private final ThumbnailGenerator thumbnailService;
    private final ThumbnailPresetLoader outputRegistry;

    public ThumbnailController(JobNotifier repository, JobResourceMapper jobResourceAssembler,
            ThumbnailGenerator thumbnailService, ThumbnailPresetLoader outputRegistry) {
        this.repository = repository;
        this.jobResourceAssembler = jobResourceAssembler;
        this.thumbnailService = thumbnailService;
        this.outputRegistry = outputRegistry;
    }

    /**
     * Handles GETs that lack either the uri or the output parameter; input and output settings are
     * both bound from query parameters and split into the two value objects.
     */
    @GetMapping
    public ResponseEntity<byte[]> getThumbnail(ThumbnailInputAndOutput input) {
        return this.renderThumbnail(input.toThumbnailInput(), input.toThumbnailOutput());
    }

    /**
     * Only the first extracted item is returned; its content type comes from the output format, or
     * is null when no format is set.
     */
    private ResponseEntity<byte[]> renderThumbnail(ThumbnailInput input, ThumbnailOutput output) {
        final var item = this.thumbnailService.extractFirst(input, output);
        final var buffer = item.buffer();
        // The array is sized to the bytes between position and limit; with position 0 and limit
        // 2048 it holds 2048 bytes, and get then moves the position to the limit.
        final var buf = new byte[buffer.remaining()];
        buffer.get(buf);
        // clear() only resets position to 0 and limit to capacity after the copy; the bytes
        // already in the buffer are not erased.
        buffer.clear();
        return ResponseEntities.<byte[]>okWithType(buf,
                output.format() != null ? output.format().toMediaType() : null);
    }

    @PostMapping(path = "/jobs", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EntityModel<JobResource>> createThumbnailJob(@RequestBody ThumbnailInputAndOutput payload) {
        log.info("Received request to extract thumbnail(s) from [{}] with settings [width={}, height={}, size={}, frames={}, quality={}, format={}, sizing={}, stitch={}]",
                 String.join(", ", payload.uri()), payload.width(), payload.height(), payload.size(), payload.frames(), payload.quality(), payload.format(), payload.sizing(), payload.stitch());
        // generate returns only a job ID; the job must already be findable in the repository when
        // it returns, or the request fails with EntityNotFoundException carrying that ID.
        final var jobId = this.thumbnailService.generate(payload);
        final var job = this.repository.findJob(jobId).orElseThrow(() -> new EntityNotFoundException(jobId, "Job with ID '" + jobId + "' not found"));
        // The job is converted through JobDelegate.fromV2 before the mapper builds the hypermedia
        // model.
        return ResponseEntities.<EntityModel<JobResource>>created(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }

    /**
     * Spring prefers this mapping over the parameterless GET when both uri and output are present,
     * since its params condition is more specific.
     */
    @GetMapping(params = {"uri", "output"})
    public ResponseEntity<byte[]> getThumbnailByUri(@RequestParam(value = "uri") String uri,
            @RequestParam("output") String outputConfiguration) {
        // No time is given here, unlike the PUT variant, so the input holds just the one URI.
        final var input = ThumbnailInput.of(Collections.singletonList(uri));
        final var output = this.outputRegistry.findPreset(outputConfiguration).orElseThrow(
                () -> new UnknownOutputTagException("Unknown thumbnail output configuration '" + outputConfiguration + "'"));
        return this.renderThumbnail(input, output);
    }

    @PutMapping(params = {"uri", "output"})
    public ResponseEntity<ExtractThumbnailResponse> extractThumbnail(
            @RequestParam(value = "uri") String uri, @RequestParam(value = "time", required = false) String time,
            @RequestParam("output") String outputConfiguration) {
        // time is optional and is passed on unchanged, so it may be null.
        final var input = ThumbnailInput.of(time, Collections.singletonList(uri));
        final var output = this.outputRegistry.findPreset(outputConfiguration).orElseThrow(
                () -> new UnknownOutputTagException("Unknown thumbnail output configuration '" + outputConfiguration + "'"));
        // A direct method call, not a new request: the JSON handler's logic runs with the built
        // request.
        return this.extractThumbnails(new ExtractThumbnailRequest(input, output));
    }

    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ExtractThumbnailResponse> extractThumbnails(@RequestBody ExtractThumbnailRequest payload) {
        final var items = this.thumbnailService.extractInfos(payload.input(), payload.output());
        // Each extracted item becomes one response entry, carrying its own timing rather than one
        // shared for the whole request.
        final var responses = items.stream().map(item -> new ThumbnailOutputResponse(
                new ResponseMeta(
                        new ResponseProcessingMeta(item.timing().start(), item.timing().duration())
                ),
                item.stream().getUri().toString(),
                ContentType2.fromFileName(item.stream().getName()).toString(),
                item.offset(), item.length(), item.stitch(), item.segment())).collect(Collectors.toList());
        return ResponseEntities.<ExtractThumbnailResponse>created(new ExtractThumbnailResponse(responses));
    }
}

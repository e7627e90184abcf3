/*
 * Takes a key frame extraction request and parses its target string into a location. It then
 * starts the extraction with the request's input and that location. The answer is 201 with the job
 * the extractor created, looked up by id in the job notifier. A target that cannot be parsed stops
 * the request before any job starts and, through the shared exception handler, gives a 400.
 */
package de.lanteno.me.controller;

import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata.KeyFrameExtractor;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.resource.JobResource;
import de.lanteno.me.resource.KeyFrameExtractionRequest;
import de.lanteno.me.util.LocationParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Creates jobs that write the key frame index of a video to a target uri.
 */
@RestController
@RequestMapping("/api/v1/metadata/keyframes/jobs")
public class KeyFrameIndexController {

    private static final Logger log = LoggerFactory.getLogger(KeyFrameIndexController.class);

    private final JobNotifier repository;
    private final KeyFrameExtractor keyFrameExtractor;
    private final JobResourceMapper jobResourceAssembler;

    public KeyFrameIndexController(JobNotifier repository, KeyFrameExtractor keyFrameExtractor,
            JobResourceMapper jobResourceAssembler) {
        this.repository = repository;
        this.keyFrameExtractor = keyFrameExtractor;
        this.jobResourceAssembler = jobResourceAssembler;
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @SuppressWarnings("unchecked")
    public ResponseEntity<EntityModel<JobResource>> createJob(@RequestBody KeyFrameExtractionRequest payload) {
        log.info("Received request to extract key frames from [{}] to [{}]", String.join(", ", payload.input().uri()), payload.target());
        // LocationParser.parse returns an Optional. An empty result becomes
        // IllegalOutputSettingException, which the handler maps to 400 with this message, the
        // fixed text followed by the raw target.
        final var target = LocationParser.parse(payload.target())
                .orElseThrow(() -> new IllegalOutputSettingException("Target URI cannot be parsed: " + payload.target()));
        final var jobId = this.keyFrameExtractor.extractKeyFrames(payload.input(), target);
        // The job is read back right after creation. If the notifier does not hold the id, the
        // answer is 404 even though the extraction has already been started.
        final var job = this.repository.findJob(jobId).orElseThrow(() -> new EntityNotFoundException(jobId, "Job with ID '" + jobId + "' not found"));
        return ResponseEntities.<EntityModel<JobResource>>created(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }
}

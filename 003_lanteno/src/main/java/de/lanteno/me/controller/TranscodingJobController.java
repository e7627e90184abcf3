/*
 * Creates transcoding jobs from either query parameters or a JSON body. Both routes give the
 * transcoding service an input and a list of outputs and get back a job ID. They then load that
 * job from JobNotifier and return it through JobDelegate.fromV2 and JobResourceMapper as a
 * hypermedia model. A job that cannot be found right after creation ends the request with
 * EntityNotFoundException naming the ID.
 */
package de.lanteno.me.controller;

import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata.TranscodingService;
import de.lanteno.me.resource.JobResource;
import de.lanteno.me.resource.TranscodeRequest;
import de.lanteno.me.resource.TranscodingInput;
import de.lanteno.me.resource.TranscodingOutput;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/transcoding/jobs")
public class TranscodingJobController {

    private static final Logger log = LoggerFactory.getLogger(TranscodingJobController.class);

    private final TranscodingService transcodingService;
    private final JobNotifier repository;
    private final JobResourceMapper jobResourceAssembler;

    @Inject
    public TranscodingJobController(TranscodingService transcodingService, JobNotifier repository,
            JobResourceMapper jobResourceAssembler) {
        this.transcodingService = transcodingService;
        this.repository = repository;
        this.jobResourceAssembler = jobResourceAssembler;
    }

    /**
     * Chosen when both uri and output are present; uri is a single location, while output may
     * repeat, so ?uri=a&output=x&output=y gives two output definitions.
     */
    @PostMapping(params = { "uri", "output" })
    public ResponseEntity<EntityModel<JobResource>> createJobFromUri(@RequestParam(value = "uri") String uri,
            @RequestParam("output") String[] output) {
        final var input = TranscodingInput.of(Collections.singletonList(uri));
        // Each output string is parsed on its own by TranscodingOutput.of, keeping the request's
        // order in the list.
        final var outputDef = Arrays.stream(output).map(TranscodingOutput::of).collect(Collectors.toList());
        final var jobId = this.transcodingService.transcode(input, outputDef);
        // The job must be findable as soon as transcode returns; otherwise the lookup fails and no
        // model is built.
        final var job = this.repository.findJob(jobId).orElseThrow(() -> new EntityNotFoundException(jobId, "Job with ID '" + jobId + "' not found"));
        return ResponseEntities.<EntityModel<JobResource>>created(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }

    /**
     * Handles JSON bodies that carry the input and the output list already structured, so no
     * string parsing happens here.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EntityModel<JobResource>> createJob(@RequestBody TranscodeRequest payload) {
        // Only the input URIs are logged, joined with commas.
        log.info("Received request to transcode [{}]", String.join(", ", payload.input().uri()));
        final var jobId = this.transcodingService.transcode(payload.input(), payload.output());
        final var job = this.repository.findJob(jobId).orElseThrow(() -> new EntityNotFoundException(jobId, "Job with ID '" + jobId + "' not found"));
        return ResponseEntities.<EntityModel<JobResource>>created(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }
}

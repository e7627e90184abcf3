/*
 * Accepts a JSON analysis request and hands its input and the requested parts to the analysis
 * service, which returns a job id. The job is then looked up by that id through the job notifier,
 * and the answer is 201 with the job as a hypermedia model. Because of the lookup right after
 * creation, a job the notifier does not hold ends as a 404 through the shared exception handler.
 */
package de.lanteno.me.controller;

import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.metadata.AnalysisService;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.resource.AnalysisRequest;
import de.lanteno.me.resource.JobResource;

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
 * Creates analysis jobs: metadata, thumbnails, key frames and proxies of the input, as requested.
 */
@RestController
@RequestMapping("/api/v1/analysis/jobs")
public class AnalysisJobController {

    private static final Logger log = LoggerFactory.getLogger(AnalysisJobController.class);

    private final AnalysisService analysisService;
    private final JobNotifier repository;
    private final JobResourceMapper jobResourceAssembler;

    public AnalysisJobController(AnalysisService analysisService, JobNotifier repository,
            JobResourceMapper jobResourceAssembler) {
        this.analysisService = analysisService;
        this.repository = repository;
        this.jobResourceAssembler = jobResourceAssembler;
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @SuppressWarnings("unchecked")
    public ResponseEntity<EntityModel<JobResource>> createJob(@RequestBody AnalysisRequest payload) {
        // The uri list is joined with commas only for the log. A body without an input fails here
        // with a NullPointerException, which the catch-all handler turns into a 500.
        log.info("Received request to analyze [{}]", String.join(", ", payload.input().uri()));
        final var jobId = this.analysisService.analyze(payload.input(), payload.metadata(), payload.thumbnail(),
                payload.keyframes(), payload.proxy());
        final var job = this.repository.findJob(jobId).orElseThrow(() -> new EntityNotFoundException(jobId, "Job with ID '" + jobId + "' not found"));
        // The stored job is converted with JobDelegate.fromV2 before the mapper builds the model.
        // The explicit type argument makes created return the model's generic type.
        return ResponseEntities.<EntityModel<JobResource>>created(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }
}

/*
 * Reads and cancels jobs held by the job notifier. Each stored job is converted with
 * JobDelegate.fromV2 before the resource mapper turns it into a hypermedia model. Listing returns
 * all jobs as a collection model. Lookup and cancel take the job id from the path and answer 404,
 * through the shared exception handler, when the notifier yields no job.
 */
package de.lanteno.me.controller;

import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata2.JobDelegate;
import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.resource.JobResource;

import java.util.List;

import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists the engine's jobs, shows one job and cancels it. The job links of the other controllers
 * point here.
 */
@RestController
@RequestMapping("/api/v1/jobs")
public class JobController {

    private final JobNotifier repository;
    private final JobResourceMapper jobResourceAssembler;

    public JobController(JobNotifier repository, JobResourceMapper jobResourceAssembler) {
        this.repository = repository;
        this.jobResourceAssembler = jobResourceAssembler;
    }

    @GetMapping
    @SuppressWarnings("unchecked")
    public ResponseEntity<CollectionModel<EntityModel<JobResource>>> listJobs() {
        // The whole list is converted before mapping; the null second argument goes to the mapper
        // as is.
        final List<JobDelegate> jobs = this.repository.listJobs().stream().map(JobDelegate::fromV2).toList();
        return ResponseEntity.ok(this.jobResourceAssembler.toCollectionModel(jobs, null));
    }

    @GetMapping("/{id}")
    @SuppressWarnings("unchecked")
    public ResponseEntity<EntityModel<JobResource>> getJob(@PathVariable("id") String id) {
        final var job = this.repository.findJob(id).orElseThrow(() -> new EntityNotFoundException(id, "Job with ID '" + id + "' not found"));
        return ResponseEntity.ok(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }

    @DeleteMapping("/{id}")
    @SuppressWarnings("unchecked")
    public ResponseEntity<EntityModel<JobResource>> cancelJob(@PathVariable("id") String id) {
        // Cancellation answers 200 with the job the notifier returns for the cancel, rather than
        // an empty 204, so the client sees the job's state after the call. An unknown id gives 404
        // just as in getJob.
        final var job = this.repository.cancelJob(id).orElseThrow(() -> new EntityNotFoundException(id, "Job with ID '" + id + "' not found"));
        return ResponseEntity.ok(this.jobResourceAssembler.toModel(JobDelegate.fromV2(job)));
    }
}

/*
 * Turns a JobDelegate into a JobResource wrapped in a HATEOAS EntityModel, using the
 * AbstractModelAssembler base, which is set up with JobController and JobResource. The overridden
 * createModel builds the resource from the delegate's timing, status and error data and from its
 * ActivityDescriptor. Outputs come from the descriptor's attribute map. A ThumbnailResult under
 * "result" takes precedence; otherwise a list under "outputResources" is converted to URIs one
 * element at a time.
 */
package de.lanteno.me.metadata2;

import de.lanteno.content.FsNode;
import de.lanteno.me.controller.JobController;
import de.lanteno.me.resource.ApiErrorCode;
import de.lanteno.me.resource.JobResource;
import de.lanteno.me.resource.JobResult;
import de.lanteno.me.resource.ThumbnailResult;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.hateoas.AbstractModelAssembler;
import de.lanteno.hateoas.LinkArguments;

import jakarta.annotation.Nullable;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.hateoas.EntityModel;

public class JobResourceMapper extends AbstractModelAssembler {

    public JobResourceMapper() {
        super(JobController.class, JobResource.class);
    }

    public EntityModel<JobResource> toEntityModel(JobDelegate job,
                                                  boolean addLinks,
                                                  @Nullable LinkArguments linkArguments) {
        // The model is keyed by the delegate's id, and the delegate itself is passed on as the
        // entity.
        return toModelWithId(job.getId(), job);
    }

    protected JobResource toJobResource(final JobDelegate job) {
        final ActivityDescriptor descriptor = job.getJob();

        List<URI> outputUris = resolveOutputUris(descriptor);
        final Date date = job.getDate();
        final long start = job.getStartMillis();
        final long end = job.getEndMillis();
        // The duration is in seconds and is computed only when both timestamps are positive. For
        // example, start 1000 and end 3500 give 2.5. Otherwise it is -1, which the resource
        // receives as null.
        final float duration = start > 0 && end > 0 ? (end - start) / 1000.0f : -1f;

        String errorCode = null;
        // Only failed jobs get an API error code. The raw code is looked up in ApiErrorCode, and
        // an unrecognised code falls back to EXTRACTION_FAILED. The raw code is still passed to
        // the resource as a separate field.
        if (job.getStatus() == ActivityEventType.FAILED) {
            errorCode = ApiErrorCode.fromErrorCode(job.getErrorCode())
                                    .map(ApiErrorCode::getErrorCode)
                                    .orElse(ApiErrorCode.EXTRACTION_FAILED.getErrorCode());
        }

        // A null descriptor yields a null description and title. Progress is included only while
        // the status is PROGRESS. Start, end and duration are included only when positive.
        return new JobResource(job.getId(),
                               descriptor != null ? descriptor.getDescription() : null,
                               descriptor != null ? descriptor.getTitle() : null,
                               job.getStatus(),
                               job.getStatus() == ActivityEventType.PROGRESS ? job.getProgress() : null,
                               start > 0 ? Instant.ofEpochMilli(start) : null,
                               end > 0 ? Instant.ofEpochMilli(end) : null,
                               end > 0 && start > 0 ? duration : null,
                               date != null ? date.toInstant() : null,
                               errorCode,
                               job.getErrorCode(),
                               outputUris,
                               jobResult(descriptor));
    }

    /**
     * A thumbnail result yields a one-element list holding its output URI. Otherwise the
     * outputResources list is used, and that list may be null.
     */
    private List<URI> resolveOutputUris(final ActivityDescriptor descriptor) {
        return thumbnailUri(descriptor).map(List::of)
                                       .orElseGet(() -> collectOutputUris(descriptor));
    }

    private List<URI> collectOutputUris(final ActivityDescriptor descriptor) {
        // A value under outputResources that is not a List yields null rather than an empty list.
        // Elements of an unsupported type become null entries in the list.
        return getOutput(descriptor, "outputResources").filter(List.class::isInstance)
                                                       .map(List.class::cast)
                                                       .map(entries -> entries.stream().map(this::toUri).toList())
                                                       .orElse(null);
    }
    private Optional<URI> thumbnailUri(final ActivityDescriptor descriptor) {
        return thumbnailResult(descriptor).map(ThumbnailResult::outputUri);
    }

    /**
     * A null descriptor, a missing attribute map or a missing key all give an empty Optional, so
     * each output lookup works for a job without a descriptor.
     */
    private Optional<Object> getOutput(final ActivityDescriptor descriptor, final String key) {
        return Optional.ofNullable(descriptor)
                       .map(ActivityDescriptor::getAttributes)
                       .map(attributes -> attributes.get(key));
    }

    private Optional<ThumbnailResult> thumbnailResult(final ActivityDescriptor descriptor) {
        return getOutput(descriptor, "result").filter(ThumbnailResult.class::isInstance)
                                              .map(ThumbnailResult.class::cast);
    }

    private JobResult jobResult(final ActivityDescriptor descriptor) {
        // Without a ThumbnailResult, the job gets JobResult.empty() rather than null.
        return thumbnailResult(descriptor).map(JobResult::thumbnail)
                                          .orElse(JobResult.empty());
    }

    /**
     * A malformed String makes URI.create throw IllegalArgumentException. Any type other than
     * String, URI, File or FsNode returns null.
     */
    private URI toUri(Object o) {
        if (o instanceof String s) {
            return URI.create(s);
        }
        if (o instanceof URI uri) {
            return uri;
        }
        if (o instanceof File file) {
            return file.toURI();
        }
        if(o instanceof FsNode fj) {
            return fj.toUri();
        }
        return null;
    }

    @Override
    protected Object createModel(Object entity) {
        // The cast expects a JobDelegate; any other entity throws ClassCastException.
        return toJobResource((JobDelegate) entity);
    }

    @Override
    public EntityModel toModel(Object entity, boolean addLinks, @Nullable LinkArguments linkArguments) {
        return toEntityModel((JobDelegate) entity, addLinks, linkArguments);
    }


}

/*
 * Turns the execution states of one scheduled task into activity events on an EventBroker. WAITING
 * builds the ActivityDescriptor kept for later updates and publishes it as scheduled; RUNNING
 * publishes started, FAILED a failure message and CANCELLED ended. FINISHED publishes a non-null
 * result as a descriptor change before publishing ended.
 */
package de.lanteno.me.metadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.me.resource.ApiErrorCode;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

public class TaskStateListener<V>
        implements StateListener<V> {

    private final EventBroker eventSink;
    private final Map<String, Object> parameters;
    private final String type;
    private final String name;

    /**
     * Set only on WAITING; a FINISHED task with a non-null result needs it, so WAITING must be
     * seen first.
     */
    private ActivityDescriptor task;

    public TaskStateListener(EventBroker eventSink, Map<String, Object> parameters, String type, String name) {
        this.eventSink = eventSink;
        this.parameters = parameters;
        this.type = type;
        this.name = name;
    }

    /**
     * The parameters hold the single key outputResources with a one-element list of outputUri;
     * Guava's ImmutableList rejects a null outputUri.
     */
    public static <V> TaskStateListener<V> create(EventBroker eventSink, String type, String name, String outputUri) {
        return new TaskStateListener<>(eventSink,
                ImmutableMap.of("outputResources", ImmutableList.of(outputUri)), type, name);
    }

    /**
     * A null result publishes nothing here. Interruption or a failed get is rethrown unchecked, so
     * the ended event that follows is then not published.
     */
    private void publishResult(Task<V> taskFuture) {
        try {
            Optional<V> result = Optional.ofNullable(taskFuture.get());
            if (result.isPresent()) {
                task = task.withAttributes(ImmutableMap.of("result", result.get()));
                eventSink.publish(ActivityEventFactory.descriptorChanged(taskFuture.getName(), task));
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onJobStateChanged(TaskState previousState, TaskState newState) {
    }

    @Override
    public void onStateChanged(Task<V> taskFuture, ExecutionState previousState, ExecutionState newState) {

        switch (newState) {
            case WAITING:
                task = new ActivityDescriptor(taskFuture, name, type, parameters);
                eventSink.publish(ActivityEventFactory.scheduled(task));
                break;
            case RUNNING:
                eventSink.publish(ActivityEventFactory.started(taskFuture.getName()));
                break;
            case FAILED:
                ApiErrorCode errorCode = ApiErrorCode.fromError(taskFuture.getException());
                // A specific error code is sent as its code string. For UNKNOWN_ERROR or
                // EXTRACTION_FAILED the exception's own message is sent, unless there is no
                // exception.
                String message = (ApiErrorCode.UNKNOWN_ERROR != errorCode &&
                        ApiErrorCode.EXTRACTION_FAILED != errorCode) ||
                        taskFuture.getException() == null ? errorCode.getErrorCode() :
                        taskFuture.getException().getMessage();
                eventSink.publish(ActivityEventFactory.failed(taskFuture.getName(), message));
                break;
            case CANCELLED:
                eventSink.publish(ActivityEventFactory.ended(taskFuture.getName()));
                break;
            case FINISHED:
                publishResult(taskFuture);
                eventSink.publish(ActivityEventFactory.ended(taskFuture.getName()));
                break;
            default:
                break;
        }
    }
}

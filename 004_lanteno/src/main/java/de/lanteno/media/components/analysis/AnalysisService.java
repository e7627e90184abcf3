/*
 * Schedules an analysis of a group of files as a background task. It builds one task around an
 * AnalysisRunner and attaches a PreAnalysisListener. Both receive the same activity holder, which
 * the listener fills when the scheduler moves the task to WAITING and the runner reads to report
 * progress.
 */
package de.lanteno.media.components.analysis;

import de.lanteno.base.Holder;
import de.lanteno.events.bus.EventBus;
import de.lanteno.content.RegularFile;
import de.lanteno.jobs.Job;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.scheduling.TaskBuilder;
import de.lanteno.scheduling.TaskScheduler;

import javax.inject.Inject;

public class AnalysisService {

    private final TaskScheduler scheduler;
    private final EventBus progress;
    private final MetaDataCache store;
    private final IndexControl jobs;

    @Inject
    public AnalysisService(TaskScheduler scheduler,
                           EventBus progress,
                           MetaDataCache store,
                           IndexControl jobs) {

        this.scheduler = scheduler;
        this.progress = progress;
        this.store = store;
        this.jobs = jobs;
    }


    public void startAnalysis(Iterable<RegularFile> items, AnalysisOptions options) {

        // Starts empty; the listener sets the activity on the WAITING transition, before the
        // runner needs it.
        Holder<Activity> activityHolder = new Holder<>();
        TaskBuilder taskBuilder = scheduler.createBuilder();

        // The listener must be registered before get() builds the job so that it sees every state
        // change, including WAITING.
        Job exportTask = (Job) taskBuilder.callable(new AnalysisRunner(activityHolder, items, options, progress, store, jobs))
                                  .listener(new PreAnalysisListener(activityHolder, items, progress))
                                  .get();
        taskBuilder.schedule(exportTask);

    }
}

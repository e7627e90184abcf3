/*
 * Translates the scheduler's state changes for one archive task into activity events on the
 * archiver's bus. When the task enters WAITING, it builds the activity descriptor, stores it in
 * the shared holder and announces it. The CANCELLED, FAILED and FINISHED branches read the
 * descriptor back from that holder, so WAITING must be handled before them. On FINISHED it
 * inspects the job result, posts a failure for bad completions and attaches the job protocol to
 * the descriptor before posting the end event.
 */
package de.lanteno.media.components.archiware;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import de.lanteno.base.Holder;
import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskState;
import de.lanteno.scheduling.ExecutionState;
import de.lanteno.scheduling.Task;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

class ArchiveListener implements StateListener<JobResult> {

    /**
     * Raw list of FsNode items; for single-folder requests the first element is read as the
     * folder.
     */
    final List resources;
    final ArchiveRequest request;
    /**
     * Holder shared with the job callable in Archiver, which reads the descriptor's id from it to
     * post start and progress events.
     */
    final Holder activityHolder;
    final Archiver archiver;

    ArchiveListener(Archiver archiver, List resources, ArchiveRequest request, Holder activityHolder) {
      this.archiver = archiver;
      this.resources = resources;
      this.request = request;
      this.activityHolder = activityHolder;
    }

    @Override
    public void onStateChanged(Task<JobResult> task, ExecutionState old, ExecutionState current) {
      // Built on every state change from the resources' toString values, for example "Archiving
      // failed for resources a, b".
      String failureMessage =
              "Archiving failed for resources " + Joiner.on(", ").join(this.resources);
      switch (current) {
        case WAITING:
          String description;
          // Single-folder requests show the folder name, and other requests show the item count;
          // both include the plan description.
          if (this.request.isSingleFolder()) {
            File folder =
                    FileUtils.fromResource((FsNode) this.resources.get(0));
            description =
                    Localizer.format(
                            "Activity.Archive.Description.Folder",
                            folder.getName(),
                            this.request.getPlan().getDescription());
          } else {
            description =
                    Localizer.format(
                            "Activity.Archive.Description.Items",
                            this.resources.size(),
                            this.request.getPlan().getDescription());
          }
          ActivityDescriptor activityDescriptor =
                  new ActivityDescriptor(task, description, Archiver.ACTIVITY_NAME);
          this.activityHolder.setValue(activityDescriptor);
          this.archiver.activityBus.post(ActivityEvents.scheduled(activityDescriptor));
          // A progress value of -1.0 is posted right after scheduling, before the job loop reports
          // any computed percentage.
          this.archiver.activityBus.post(ActivityEvents.progress(activityDescriptor.getId(), -1.0));
          break;
        case CANCELLED:
          this.archiver.activityBus.post(ActivityEvents.ended(((ActivityDescriptor) this.activityHolder.get()).getId()));
          break;
        case FAILED:
          this.archiver.activityBus.post(
                  ActivityEvents.failed(((ActivityDescriptor) this.activityHolder.get()).getId(), failureMessage));
          break;
        case FINISHED:
          try {
            JobResult jobResult = task.get();
            JobCompletion completion = jobResult.getCompletion();
            // EXCEPTION and FAILURE both post a failure event, while SUCCESS only records the
            // protocol.
            if (Sets.newHashSet(JobCompletion.EXCEPTION, JobCompletion.FAILURE).contains(completion)) {
              this.archiver.activityBus.post(
                      ActivityEvents.failed(((ActivityDescriptor) this.activityHolder.get()).getId(), failureMessage));
            }
            ((ActivityDescriptor) this.activityHolder.get()).getAttributes().put("jobProtocol", jobResult.getProtocol());
          } catch (InterruptedException e) {
            // An interrupted or failed get() also posts a failure, and in that case no protocol is
            // attached.
            this.archiver.activityBus.post(
                    ActivityEvents.failed(((ActivityDescriptor) this.activityHolder.get()).getId(), failureMessage));
          } catch (ExecutionException e) {
            this.archiver.activityBus.post(
                    ActivityEvents.failed(((ActivityDescriptor) this.activityHolder.get()).getId(), failureMessage));
          }
          // The end event follows in every FINISHED case, after any failure event.
          this.archiver.activityBus.post(ActivityEvents.ended((ActivityDescriptor) this.activityHolder.get()));
          break;
        default:
          break;
      }
    }

    @Override
    public void onJobStateChanged(TaskState previous, TaskState current) {}
  }

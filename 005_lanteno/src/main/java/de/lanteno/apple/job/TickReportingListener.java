/*
 * Turns job progress percentages into whole-number ticks for a ProgressReporter and records the
 * job's final status. The tick counter and the status holder are passed in by the constructor's
 * caller, which keeps its own references to them.
 */
package de.lanteno.apple.job;

import de.lanteno.progress.ProgressReporter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class TickReportingListener implements JobListener {

    final AtomicInteger reportedTicks;
    final ProgressReporter progressReporter;
    final AtomicReference<JobStatus> finalStatus;

    TickReportingListener(JobSpec job, AtomicInteger reportedTicks, ProgressReporter progressReporter, AtomicReference<JobStatus> finalStatus) {
        this.reportedTicks = reportedTicks;
        this.progressReporter = progressReporter;
        this.finalStatus = finalStatus;
    }

    @Override
    public void onProgress(ProgressEvent ev) {
        double percent = ev.getPercent();
        // Only the whole part of the gain since the last report is sent. At 37.8 percent with 30
        // ticks reported, 7 ticks are reported and the counter becomes 37.
        int ticks = (int) (percent - reportedTicks.get());
        // Progress that stalls, goes back or grows by less than one tick reports nothing.
        if (ticks > 0) {
            progressReporter.report(ticks);
            reportedTicks.addAndGet(ticks);
            JobSpec.log.debug("reporting " + ticks + " ticks");
        }
        JobSpec.log.debug("Percent complete: " + percent + ", ticks reported: " + reportedTicks.get());
    }

    @Override
    public void onStatus(StatusEvent ev) {
        // Only FAILED and SUCCESSFUL are stored. A later one of these replaces an earlier one.
        if (Arrays.asList(JobStatus.FAILED, JobStatus.SUCCESSFUL).contains(ev.getStatus())) {
            finalStatus.set(ev.getStatus());
        }
    }

}

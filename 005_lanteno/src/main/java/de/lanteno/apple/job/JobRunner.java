/*
 * Runs a job's executable as a worker process, with command-line arguments built from a JobConfig.
 * It turns the process's output lines into progress and status events for registered listeners. A
 * ReportListener is registered during construction. Listeners live in a copy-on-write set, so
 * adding one while events are being delivered is allowed, and a listener already in the set is not
 * added again.
 */
package de.lanteno.apple.job;

import com.google.common.base.Preconditions;
import de.lanteno.platform.AbstractWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner extends AbstractWorker {

    private Set<JobListener> listeners = new CopyOnWriteArraySet<>();
    private final JobConfig config;
    
    static Logger log = LoggerFactory.getLogger(JobRunner.class.getName());

    JobRunner(JobSpec job, JobConfig config) {
        super(job.getExecutable());

        // The config is checked and stored before buildArguments runs, because that method reads
        // it.
        Preconditions.checkNotNull(config);
        this.config = config;

        setArguments(buildArguments());
        addListener(new ReportListener(this));
    }

    public void addListener(JobListener l) {
        listeners.add(l);
    }

    /**
     * Each line is parsed twice with a fresh OutputParser: once for progress and once for status.
     * One line can therefore produce both kinds of event.
     */
    private void processOutputLine(String l) {
        log.debug("processing output line " + l);
        OutputParser p = new OutputParser();

        ProgressEvent progressEvent = p.parseProgress(l);
        if (progressEvent != null) {
            for (JobListener listener : listeners) {
                listener.onProgress(progressEvent);
            }
        }

        StatusEvent statusEvent = p.parseStatus(l);
        if (statusEvent != null) {
            for (JobListener listener : listeners) {
                listener.onStatus(statusEvent);
            }
        }
    }

    private List<String> buildArguments() {
        List<String> l = new ArrayList<String>();

        // The cluster name is used when set, and the cluster id only when the name is null.
        if (config.getCluster().getName() != null) {
            l.add("-clustername");
            l.add(config.getCluster().getName());
        } else {
            l.add("-clusterid");
            l.add(config.getCluster().getId());
        }

        l.add("-jobid");
        l.add(config.getJobId());

        l.add("-batchid");
        l.add(config.getBatchId());

        l.add("-timeout");
        l.add(String.valueOf(config.getTimeout()));

        // With cluster name c1, job j, batch b, timeout 30 and query q, the arguments read:
        // -clustername c1 -jobid j -batchid b -timeout 30 -query q. String.valueOf turns a null
        // query into "null".
        l.add("-query");
        l.add(String.valueOf(config.getQuery()));

        return l;
    }

    protected Task createTask(final int tries) {
        return new Task(tries);
    }

    @Override
    protected Object newTask(int tries) {
        return createTask(tries);
    }

}

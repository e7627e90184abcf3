package de.lanteno.media.components.transcode;

/**
 * Receives transcode progress values; ProgressReporter throttles publishing them.
 */
interface ProgressListener {

    /**
     * Reports the transcoding progress.
     * @param progress the progress
     */
    void report(double progress);

}

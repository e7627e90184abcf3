/*
 * Declares calls to create, submit and release native frame-processing jobs, to process one frame
 * against a job and result object, and to count jobs.
 */
package de.lanteno.braw;

import de.lanteno.jni.Pointer;

/**
 * Operations used to process the frames of a clip.
 */
public interface FrameProcessor {
    int submitJob(Pointer<?> jobHandle);

    IBlackmagicRawJob createJob(Pointer<?> frameHandle, Pointer<?> configHandle, Pointer<?> outputBufferHandle);

    int processFrame(IBlackmagicRawFrame frame, ProcessJob pipelineIppl, ProcessResult jobHandle, Pointer<?> processLocationReplacement, int inNumLocations);

    int release(Pointer<?> disposeProcessorHandle);

    int getJobCount();
}

/*
 * Callbacks for decoder job events; each one receives the job and its native result status.
 */
package de.lanteno.braw;

public interface JobListener {

  void onFrameReady(IBlackmagicRawJob job, int result, IBlackmagicRawFrame frame);

  void onJobDone(IBlackmagicRawJob job, int result);

  void onImageProcessed(IBlackmagicRawJob job, int result, IBlackmagicRawProcessedImage image);
}

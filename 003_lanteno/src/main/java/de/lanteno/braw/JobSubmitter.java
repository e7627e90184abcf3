/*
 * Contract for code that counts frames and submits, creates, flushes and removes decode jobs,
 * passing native pointers and returning native status codes.
 */
package de.lanteno.braw;

import de.lanteno.jni.Pointer;

public interface JobSubmitter {

  int getFrameCount();

  int submitFrame(
      IBlackmagicRawFrame frame,
      IBlackmagicRawClipProcessingAttributes override,
      ComObject callback,
      Pointer<?> context,
      int priority);

  int flushJob(Pointer<?> state);

  IBlackmagicRawJob createJob(
      Pointer<?> frame,
      Pointer<?> context,
      Pointer<?> outJob);

  int removeJob(Pointer<?> state);
}

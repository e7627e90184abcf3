/*
 * Metal backend for RedDecoderBase. initDevice creates the RED Metal instance and a command queue
 * on the system default device and checks that they are compatible. createJob wraps both in a new
 * DebayerMetalJob per frame, and releaseDevice tears them down.
 */
package de.lanteno.red.decode;

import de.lanteno.apple.frameworks.jni.metal.MTLCommandQueue;
import de.lanteno.apple.frameworks.jni.metal.Metal;
import de.lanteno.jni.objc.id;
import de.lanteno.red.DebayerJob;
import de.lanteno.red.DebayerMetalJob;
import de.lanteno.red.REDMetal;
import de.lanteno.red.REDMetalStatusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetalRedDecoder extends RedDecoderBase {
   private static final Logger LOG = LoggerFactory.getLogger(MetalRedDecoder.class);

   private MTLCommandQueue commandQueue;
   private REDMetal metal;

   public MetalRedDecoder(boolean autoUpdate) {
      super(autoUpdate);
   }

   @Override
   protected void initDevice() {
      metal = REDMetal.create();
      commandQueue = Metal.MTLCreateSystemDefaultDevice().newCommandQueue();
      // A non-OK status throws, so configure fails before any job is created.
      REDMetalStatusException.checkStatus(metal.checkCompatibility3(commandQueue));
   }

   @Override
   protected DebayerJob createJob() {
      return new DebayerMetalJob(metal, commandQueue);
   }

   @Override
   protected void releaseDevice() {
      metal = REDMetal.destroy(metal);
      // releaseDevice runs from dispose even when initDevice never ran, so the queue may be null.
      if (commandQueue != null) {
         id.safeRelease(commandQueue);
      }
   }
}

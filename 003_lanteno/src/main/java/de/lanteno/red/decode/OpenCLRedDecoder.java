/*
 * OpenCL backend for RedDecoderBase. initDevice builds a context and command queue for the
 * platform and device that the R3D SDK reports, creates the RED OpenCL SDK object and checks that
 * it works with them. createJob shares these with a new DebayerOpenCLJob per frame, and
 * releaseDevice frees them.
 */
package de.lanteno.red.decode;

import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_command_queue_properties;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.red.DebayerJob;
import de.lanteno.red.DebayerOpenCLJob;
import de.lanteno.red.EXT_OCLAPI_1_1;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;
import de.lanteno.red.REDCLStatusException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCLRedDecoder extends RedDecoderBase {
   private static final Logger LOG = LoggerFactory.getLogger(OpenCLRedDecoder.class);

   private REDCL clSDK;
   private cl_context clContext;
   private cl_command_queue clQueue;

   public OpenCLRedDecoder(boolean autoUpdate) {
      super(autoUpdate);
   }

   @Override
   protected void initDevice() {
      clContext = CL.createContext(R3DSDK.getPlatform(), R3DSDK.getDevice());
      clQueue = CL.createCommandQueue(clContext, R3DSDK.getDevice(), new cl_command_queue_properties[0]);
      EXT_OCLAPI_1_1 extapi = EXT_OCLAPI_1_1.create();
      try {
         clSDK = REDCL.create(extapi);
      } finally {
         // The extension API object is needed only to create the SDK object and is deleted whether
         // or not creation succeeds.
         EXT_OCLAPI_1_1.delete(extapi);
      }
      // A non-OK status throws, so configure fails before any frame is queued.
      REDCLStatusException.checkStatus(clSDK.checkCompatibility2(clContext, clQueue));
   }

   @Override
   protected DebayerJob createJob() {
      return new DebayerOpenCLJob(clSDK, clContext, clQueue);
   }

   @Override
   protected void releaseDevice() {
      clSDK = REDCL.destroy(clSDK);
      // dispose may run when initDevice did not, leaving these fields null.
      if (clContext != null) {
         CL.releaseContext(clContext);
      }
      if (clQueue != null) {
         CL.releaseCommandQueue(clQueue);
      }
   }
}

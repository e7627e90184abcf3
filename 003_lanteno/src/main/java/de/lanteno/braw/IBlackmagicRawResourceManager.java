/*
 * Wraps a native resource manager so Java code can allocate, copy, map and free buffers for the
 * CPU or a GPU pipeline. Each method passes the wrapped handle to a native call, turning every
 * Pointer argument into its raw address and every enum into its four-character code. Creating and
 * mapping a resource return their result through a temporary pointer-sized slot and throw
 * RawException on failure. Copying and releasing instead return the status code without checking
 * it.
 */
package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRawResourceManager extends IUnknown {

  IBlackmagicRawResourceManager(long handle) {
    super(handle);
  }

  public Pointer<?> createResource(Pointer<?> pipelineDevice, Pointer<?> context, int resourceCount, ResourceType resourceType, ResourceUsage resourceUsage) {
    // The native call writes the new resource's address into this zeroed slot; the finally block
    // frees the slot even when the call fails.
    PPointer p = STDLib.calloc(1, Library.pointerSize).asPPointer();
    try {
      // A null pipeline device or null context is passed as address 0.
      int hr = CreateResource(handle, pipelineDevice != null ? pipelineDevice.getPeer() : 0, context != null ? context.getPeer() : 0, resourceCount, resourceType.fourCC, resourceUsage.fourCC, p.getPeer());
      RawException.check(hr);
      // The address is read out of the slot before the slot is freed, so the returned wrapper does
      // not depend on the slot.
      return new VoidPointer(p.getPointer().getPeer());
    }
    finally {
      STDLib.release(p);
    }
  }

  private native int CreateResource(long handle, long pipelineDevice, long context, int resourceCount, int resourceType, int resourceUsage, long dest);

  public int copyResource(Pointer<?> pipelineDevice, Pointer<?> context, Pointer<?> cpuResource, ResourceType cpuResourceType, Pointer<?> gpuResource, ResourceType gpuResourceType, int width, boolean async) {
    // Returns the native status without checking it; the caller must treat any nonzero value as an
    // error.
    return CopyResource(handle, pipelineDevice != null ? pipelineDevice.getPeer() : 0, context != null ? context.getPeer() : 0, cpuResource.getPeer(), cpuResourceType.fourCC, gpuResource.getPeer(), gpuResourceType.fourCC, width, async);
  }

  private native int CopyResource(long handle, long pipelineDevice, long context, long cpuResource, int cpuResourceType, long gpuResource, int gpuResourceType, int width, boolean async);

  public Pointer<?> getResourceHostPointer(Pointer<?> pipelineDevice, Pointer<?> context, Pointer<?> resource, ResourceType resourceType) {
    PPointer p = STDLib.calloc(1, Library.pointerSize).asPPointer();
    try {
      int hr = GetResourceHostPointer(handle, pipelineDevice != null ? pipelineDevice.getPeer() : 0, context != null ? context.getPeer() : 0, resource.getPeer(), resourceType.fourCC, p.getPeer());
      RawException.check(hr);
      return new VoidPointer(p.getPointer().getPeer());
    }
    finally {
      STDLib.release(p);
    }
  }

  private native int GetResourceHostPointer(long handle, long pipelineDevice, long context, long resource, int resourceType, long dest);

  public int releaseResource(Pointer<?> pipelineDevice, Pointer<?> context, Pointer<?> resource, ResourceType resourceType) {
    return ReleaseResource(handle, pipelineDevice != null ? pipelineDevice.getPeer() : 0, context != null ? context.getPeer() : 0, resource.getPeer(), resourceType.fourCC);
  }

  private native int ReleaseResource(long handle, long pipelineDevice, long context, long resource, int resourceType);

  public Pointer<?> releaseResourceIfPresent(Pointer<?> pipelineDevice, Pointer<?> context, Pointer<?> resource, ResourceType resourceType) {
    // Skips a null resource or one at address zero and ignores the release status. It always
    // returns null, so a caller can clear its reference in the same assignment.
    if (resource != null && resource.getPeer() != 0) {
      releaseResource(pipelineDevice, context, resource, resourceType);
    }
    return null;
  }
}

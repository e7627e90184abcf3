/*
 * Bundles a pipeline with two native handles and fixes, at construction, the resource buffer type
 * that matches that pipeline, so holders get the right buffer kind without repeating the mapping.
 */
package de.lanteno.braw;

import de.lanteno.jni.Pointer;

/**
 * A pipeline with its two native handles and the buffer resource type it uses
 */
public class PipelineResource {
    public final Pipeline pipeline;
    public final Pointer<?> data;
    public final Pointer<?> handle;
    public final ResourceBufferType resourceType;

    PipelineResource(Pipeline pipeline, Pointer<?> data, Pointer<?> handle) {
        this.pipeline = pipeline;
        this.data = data;
        this.handle = handle;

        // Each of the four pipelines maps to the buffer type of the same backend. Any other value
        // fails with IllegalArgumentException, and a null pipeline throws NullPointerException
        // from the switch, so no instance exists without a resource type.
        switch (pipeline) {
            case blackmagicRawPipelineCUDA:
                resourceType = ResourceBufferType.blackmagicRawResourceTypeBufferCUDA;
                break;
            case blackmagicRawPipelineOpenCL:
                resourceType = ResourceBufferType.blackmagicRawResourceTypeBufferOpenCL;
                break;
            case blackmagicRawPipelineMetal:
                resourceType = ResourceBufferType.blackmagicRawResourceTypeBufferMetal;
                break;
            case blackmagicRawPipelineCPU:
                resourceType = ResourceBufferType.blackmagicRawResourceTypeBufferCPU;
                break;
            default:
                throw new IllegalArgumentException("Failed to get resource type for pipeline:" + pipeline);
        }
    }
}

/*
 * Declares no members, so implementing it adds only a type marker.
 */
package de.lanteno.ffmpeg.pipeline;

public interface PipelineOption {
}

/*
 * Package-private class with no members.
 */
package de.lanteno.media.av.pipeline;

class PipelineMarker {

}

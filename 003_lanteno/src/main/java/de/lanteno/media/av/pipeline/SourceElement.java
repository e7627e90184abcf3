/*
 * Element type without upstream that exposes its output configuration as a Channel2.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.stream.Channel2;

/**
 * Element without upstream
 *
 */
public interface SourceElement extends ElementType2  {

	Channel2 getOutputConfig();

}

/*
 * Callback for AudioMappingPanel changes; the mapping is null while incomplete.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.mapping.AudioMapping;

public interface MappingListener {

    void mappingChanged(AudioMapping mapping);
}

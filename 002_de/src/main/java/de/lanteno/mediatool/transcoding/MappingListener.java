/*
 * Callback for code that must react to a changed audio mapping.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.channel.AudioMapping;

public interface MappingListener {

    void mappingChanged(AudioMapping newMapping);
}

/*
 * Converts a media handler to a jdom2 element and rebuilds a handler from such an element, a root
 * folder and a format.
 */
package de.lanteno.media.components.format;

import de.lanteno.content.Folder;

import org.jdom2.Element;

public interface Serializer {

    public Element serialize(MediaHandler type);
    
    public MediaHandler deserialize(Element element, Folder root, MediaFormat mediaFormat);
}

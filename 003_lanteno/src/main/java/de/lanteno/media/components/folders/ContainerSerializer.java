/*
 * Turns a media container into a JDOM element, and rebuilds one from an element, a root folder and
 * a format.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.Folder;

import org.jdom2.Element;

public interface ContainerSerializer {

    Element serialize(MediaContainer container);
    MediaContainer deserialize(Element element, Folder root, MediaFormat format);

}

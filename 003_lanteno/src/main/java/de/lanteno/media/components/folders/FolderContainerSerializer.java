/*
 * Writes a container as a folder-media-container element that carries only its format name. Reads
 * one back by asking the format for a fresh container on the root.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.Folder;

import org.jdom2.Element;

public class FolderContainerSerializer implements ContainerSerializer {

    @Override
    public Element serialize(MediaContainer container) {
        Element element = new Element("folder-media-container");
        element.setAttribute("type", container.getFormatName());
        return element;
    }

    @Override
    public MediaContainer deserialize(Element parent, Folder root, MediaFormat format) {
        // The element is not read here, so the result depends only on the format and the root.
        return format.newFolder(root);
    }
}
